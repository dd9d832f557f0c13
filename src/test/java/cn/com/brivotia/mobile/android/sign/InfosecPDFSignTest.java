/*
 * Robolectric test of the PDF signing flow against an InfosecServer that is started fresh for each
 * test. It enrols a certificate, uploads a PDF and a seal image, gets the digest, signs it online
 * and verifies the downloaded file. It then signs the same digest offline and checks the signature
 * with SM2. call turns each listener-based operation into a blocking call, and InfosecCertTest
 * uses it too.
 */
package cn.com.brivotia.mobile.android.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.algorithm.SM2;
import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.result.Result;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.InfosecServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfosecPDFSignTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private InfosecServer server;

    @Before
    public void setUp() throws Exception {
        server = new InfosecServer(tmp.newFolder("server"));
        IMSSdk.initialization(RuntimeEnvironment.getApplication(), server.address(), "mssp", "");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs op and the main looper until its listener has heard the result. */
    public static Result call(java.util.function.Consumer<Result.ResultListener> op) throws Exception {
        // A one-slot array, because the lambda can only capture effectively final locals; the
        // listener writes into it.
        Result[] heard = new Result[1];
        op.accept(r -> heard[0] = r);
        // Each pass idles the main looper so callbacks queued on it can run. The loop stops at the
        // result or after 10 seconds, and null comes back on timeout.
        long end = System.currentTimeMillis() + 10000;
        while (heard[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return heard[0];
    }

    private String field(Result r, String name) throws Exception {
        // Asserts success, with the whole Result as the failure message, then reads one field of
        // its JSON data.
        assertEquals(r.toString(), "000000", r.getResultID());
        return new JSONObject(r.getResultData()).getString(name);
    }

    @Test
    public void pdfSignedWithTheCertificateAndVerified() throws Exception {
        InfosecCert cert = new InfosecCert();
        // The check fails with 100003 before any certificate exists, and a new InfosecPDFSign made
        // after enrolment passes it.
        assertEquals("100003", call(l -> new InfosecPDFSign().checkPDFSign(l)).getResultID());
        assertEquals("000000", call(l -> cert.requestCert("lilei", "430102199001011234", "13800138000", "123456", l)).getResultID());
        InfosecPDFSign sign = new InfosecPDFSign();
        assertEquals("000000", call(sign::checkPDFSign).getResultID());

        File pdf = tmp.newFile("contract.pdf");
        // A minimal PDF body, written as ISO-8859-1 so each character is one byte.
        Files.write(pdf.toPath(), "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        String pdfName = field(call(l -> sign.uploadPDF(pdf, l)), "pdfname");
        Bitmap seal = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        seal.eraseColor(Color.RED);
        String picName = field(call(l -> sign.uploadSignaturePictures(seal, l)), "picname");
        // The position is four integers separated by @. The same request with a fractional 110.5
        // fails with IE1032.
        String digest = field(call(l -> sign.getPDFDigest(pdfName, picName, "SHA256", "lilei", "同意", "10@20@110@80", "1", "合同.pdf", l)), "data");
        assertEquals("IE1032", call(l -> sign.getPDFDigest(pdfName, picName, "SHA256", "lilei", "同意", "10@20@110.5@80", "1", "合同.pdf", l)).getResultID());

        // A wrong PIN gives IE1007, and the right one returns a URL to the signed file.
        assertEquals("IE1007", call(l -> sign.getSignedPDF(digest, "SM2", "000000", "lilei", l)).getResultID());
        String url = field(call(l -> sign.getSignedPDF(digest, "SM2", "123456", "lilei", l)), "url");
        File signed = tmp.newFile("signed.pdf");
        try (InputStream in = new URL(url).openStream()) {
            Files.write(signed.toPath(), readAll(in));
        }
        // The signer's subject starts with CN= followed by the ID number used at enrolment.
        assertTrue(field(call(l -> sign.verificationPDFSignValue(signed, l)), "signer").startsWith("CN=430102199001011234@"));
        byte[] tampered = Files.readAllBytes(signed.toPath());
        // Overwriting a single byte of the signed file makes verification fail with 100005.
        tampered[12] = '2';
        Files.write(signed.toPath(), tampered);
        assertEquals("100005", call(l -> sign.verificationPDFSignValue(signed, l)).getResultID());

        // offline: the signature alone, checked with the certificate's public key
        Result offline = call(l -> sign.getSignedPDFDigest("lilei", digest, "123456", "lilei", l));
        // The offline signature must verify over the decoded digest with the certificate's raw
        // 64-byte public key.
        assertTrue(new SM2().verify(Base64.decode(digest, 0), Base64.decode(offline.getResultDesc(), 0), cert.getP10RequestPublicKey("lilei")));
        JSONObject param = new JSONObject(call(l -> sign.getSignedPDFParam("lilei", digest, "123456", "lilei", l)).getResultData());
        assertTrue(new SM2().verify(Base64.decode(digest, 0), Base64.decode(param.getString("signature"), 0), cert.getP10RequestPublicKey("lilei")));
        assertEquals("IE1007", call(l -> sign.getSignedPDFDigest("lilei", digest, "000000", "lilei", l)).getResultID());
        // The request holds the PDF as Base64 and the certificate as its stored P7B. Fractional
        // coordinates are refused with IE1032 here as well.
        JSONObject request = new JSONObject(call(l -> sign.getPDFDigestParam("lilei", seal, pdf, "seal.png", "SHA1", "lilei", "同意", "1@1@2@2", "1", l)).getResultData());
        assertEquals(Base64.encodeToString(Files.readAllBytes(pdf.toPath()), Base64.NO_WRAP), request.getString("pdfData"));
        assertEquals(cert.getP7bCert("lilei"), request.getString("cert"));
        assertEquals("IE1032", call(l -> sign.getPDFDigestParam("lilei", seal, pdf, "seal.png", "SHA1", "lilei", "同意", "1@1@2.5@2", "1", l)).getResultID());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop, and only the n bytes read
        // are copied.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
