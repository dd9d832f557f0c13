/*
 * Robolectric tests for certificate storage and enrolment. A local GmCa issues double certificates
 * for the P10 requests made here, and the tests then read them back, change and check PINs,
 * encrypt and decrypt with them, and delete them. Later tests start an InfosecServer, or a
 * LocalServer with scripted replies, and re-initialize the SDK against its address. Requests,
 * renewals and refusals then go over HTTP, and their result IDs reach the listener. checkPIN's
 * 10000 and the results' 000000 mark success.
 */
package cn.com.brivotia.mobile.android.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.com.brivotia.mobile.android.sign.InfosecPDFSignTest.call;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import localserver.GmCa;
import localserver.InfosecServer;
import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfosecCertTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Static and built only once in setUp, so one CA's keys serve every test in the class.
     */
    private static GmCa ca;
    private final InfosecCert cert = new InfosecCert();
    private Application app;
    /**
     * Set by the listeners in localStore. Those calls are read right after they return, so the
     * test relies on the listener having run by then.
     */
    private Result result;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        assertTrue(IMSSdk.initialization(app, "127.0.0.1", "ca", ""));
        if (ca == null) {
            ca = new GmCa();
        }
    }

    /** A double certificate for the alias, as the server would issue it for the P10 made here. */
    private void enrol(String alias, String dn, String pin) throws Exception {
        // Element 0 of the returned array is the request the CA signs. The import then needs all
        // four parts of the CA's reply, plus the PIN encrypted under a key derived from the alias
        // and the PIN.
        String[] p10 = cert.createP10DoubleCert(alias, dn, pin, "SM3withSM2", 256);
        Map<String, String> env = ca.issueDouble(p10[0]);
        assertTrue(cert.importDoubleCert(env.get("p7b"), env.get("p7dataenc"), env.get("encprivatekey"),
                env.get("tempukey"), alias, Util.encryptValue(Util.derivePinKey(alias, pin), pin)));
    }

    @Test
    public void localStore() throws Exception {
        assertFalse(cert.checkCertExist("lilei"));
        enrol("lilei", "CN=李雷@dev01, O=zsd", "123456");
        assertTrue(cert.checkCertExist("lilei"));
        assertArrayEquals(new String[]{"lilei"}, cert.getAlias());

        X509Certificate x = cert.getCert("lilei");
        assertEquals(x, GmCa.certificate(Base64.decode(cert.getP7bCert("lilei"), Base64.DEFAULT)));
        assertEquals("CN=李雷@dev01, O=zsd", cert.getCertInfo("lilei", 0));
        // Parsing index 1 with radix 16 must give back the certificate's serial number.
        assertEquals(x.getSerialNumber(), new BigInteger(cert.getCertInfo("lilei", 1), 16)); // hex of whole bytes
        assertEquals("CN=Infosec stand-in CA, O=localserver", cert.getCertInfo("lilei", 2));
        // Indexes 2, 4, 5, 8 and 9 give the issuer, key usage, key size, signature algorithm and
        // version. Index 7 is the expiry, which is checked by its year only.
        assertEquals("Digital Signature, Non Repudiation", cert.getCertInfo("lilei", 4));
        assertEquals("256", cert.getCertInfo("lilei", 5));
        // Date.getYear counts from 1900, so 1900 is added back to compare with the year at the
        // start of the text.
        assertTrue(cert.getCertInfo("lilei", 7).startsWith(String.valueOf(1900 + x.getNotAfter().getYear())));
        assertEquals("SM2-with-SM3", cert.getCertInfo("lilei", 8));
        assertEquals("3", cert.getCertInfo("lilei", 9));
        assertEquals(Base64.encodeToString(x.getPublicKey().getEncoded(), Base64.NO_WRAP), cert.getPublicKey("lilei"));
        byte[] pub = cert.getP10RequestPublicKey("lilei");
        byte[] spki = x.getPublicKey().getEncoded();
        // The P10 public key is the raw 64-byte point, which is the last 64 bytes of the
        // SubjectPublicKeyInfo encoding.
        assertArrayEquals(Arrays.copyOfRange(spki, spki.length - 64, spki.length), pub);
        assertEquals(x, cert.getCerts()[0]);
        assertEquals(x, cert.getCertPath("lilei").getCertificates().get(0));
        assertNull(cert.getCertPath("hanmeimei"));

        // checkPIN answers 10000 for the right PIN and a different value for a wrong or empty one.
        assertEquals(10000, cert.checkPIN("lilei", "123456"));
        assertNotEquals(10000, cert.checkPIN("lilei", "654321"));
        assertNotEquals(10000, cert.checkPIN("lilei", ""));
        assertTrue(cert.changePIN("lilei", "123456", "888888"));
        assertNotEquals(10000, cert.checkPIN("lilei", "123456"));
        assertEquals(10000, cert.checkPIN("lilei", "888888"));
        // After the change the old PIN no longer opens the key, so a second change made from it
        // fails.
        assertFalse(cert.changePIN("lilei", "123456", "000000"));

        cert.encryptData("lilei", "身份证 430102199001011234", r -> result = r);
        assertEquals("000000", result.getResultID());
        String cipher = result.getResultDesc();
        cert.decryptCipherData("888888", "lilei", cipher, r -> result = r);
        assertEquals("000000 身份证 430102199001011234", result.getResultID() + " " + result.getResultDesc());
        // The PIN changed above, so the old PIN now yields IE1029 for the same cipher text.
        cert.decryptCipherData("123456", "lilei", cipher, r -> result = r);
        assertEquals("IE1029", result.getResultID());

        assertTrue(cert.deleteCert("lilei"));
        assertFalse(cert.checkCertExist("lilei"));
        // With no certificate left, getCerts gives null rather than an empty array, and a second
        // delete reports false.
        assertNull(cert.getCerts());
        assertFalse(cert.deleteCert("lilei"));
        cert.decryptCipherData("888888", "lilei", cipher, r -> result = r);
        // Decrypting for a deleted alias gives IE1005, not the wrong-PIN code.
        assertEquals("IE1005", result.getResultID());
    }

    @Test
    public void requestsAndImportsThatFail() throws Exception {
        // the Java rule: SM2 takes 256 bits only
        assertNull(cert.createP10DoubleCert("hanmeimei", "CN=韩梅梅", "1111", "SM3withSM2", 512));
        // The DN here has no CN= prefix; the read-back further down shows that the prefix is
        // added.
        String[] p10 = cert.createP10DoubleCert("hanmeimei", "韩梅梅@dev02", "1111", "SM3withSM2", 256);
        Map<String, String> env = ca.issueDouble(p10[0]);
        String pin = Util.encryptValue(Util.derivePinKey("hanmeimei", "1111"), "1111");
        // an envelope for another request's key does not open
        Map<String, String> other = ca.issueDouble(cert.createP10DoubleCert("lucy", "lucy@dev03", "2222", "SM3withSM2", 256)[0]);
        assertFalse(cert.importDoubleCert(env.get("p7b"), env.get("p7dataenc"), other.get("encprivatekey"),
                other.get("tempukey"), "hanmeimei", pin));
        // The right reply with a PIN encrypted from 9999 under the key derived from 1111 must also
        // be refused, and neither failed import leaves anything stored.
        assertFalse(cert.importDoubleCert(env.get("p7b"), env.get("p7dataenc"), env.get("encprivatekey"),
                env.get("tempukey"), "hanmeimei", Util.encryptValue(Util.derivePinKey("hanmeimei", "1111"), "9999")));
        assertFalse(cert.checkCertExist("hanmeimei"));
        assertTrue(cert.importDoubleCert(env.get("p7b"), env.get("p7dataenc"), env.get("encprivatekey"),
                env.get("tempukey"), "hanmeimei", pin));
        assertEquals("CN=韩梅梅@dev02", cert.getCertInfo("hanmeimei", 0));
        assertTrue(cert.clearData("hanmeimei"));
        assertFalse(cert.checkCertExist("hanmeimei"));
    }

    @Test
    public void certificatesFromTheServer() throws Exception {
        // An HTTP server inside the temporary folder issues the certificates. Initializing with
        // its address and mssp sends the requests to it.
        InfosecServer server = new InfosecServer(tmp.getRoot());
        IMSSdk.initialization(app, server.address(), "mssp", "");
        assertEquals("000000", call(l -> cert.requestDoubleCert("lilei", "ll", "430102199001011234", "13800138000", "123456", l)).getResultID());
        assertEquals(1, server.requests("/mssp/cert/requestCertHN.action"));
        String serial = cert.getCertInfo("ll", 1);
        // The subject's CN is the user name, then @, then Util.getIdentifier's value.
        assertEquals("CN=lilei@" + Util.getIdentifier(app), cert.getCertInfo("ll", 0));
        // A wrong PIN stops the renewal with IE1010. The right PIN gets a new serial and keeps the
        // PIN as it was.
        assertEquals("IE1010", call(l -> cert.updateDoubleCert("lilei", "ll", "000000", l)).getResultID());
        assertEquals("000000", call(l -> cert.updateDoubleCert("lilei", "ll", "123456", l)).getResultID());
        assertNotEquals(serial, cert.getCertInfo("ll", 1));
        assertEquals(10000, cert.checkPIN("ll", "123456"));
        // An empty ID number, phone and PIN are refused with IE1013.
        assertEquals("IE1013", call(l -> cert.requestDoubleCert("lilei", "ll2", "", "", "", l)).getResultID());
        // updateCert asks as the alias, whom the server never issued to
        assertEquals("100003", call(l -> cert.updateCert("ll", "123456", l)).getResultID());

        // the first request without an id, before any user name is kept, is named after its alias
        assertEquals("000000", call(l -> cert.requestCert("hl", "", "", "1111", l)).getResultID());
        assertEquals("CN=hl@" + Util.getIdentifier(app), cert.getCertInfo("hl", 0));
        assertEquals("000000", call(l -> cert.requestCert("hmm", "430102199202021234", "13900139000", "1111", l)).getResultID());
        serial = cert.getCertInfo("hmm", 1);
        assertEquals("000000", call(l -> cert.updateCert("hmm", "1111", l)).getResultID());
        assertNotEquals(serial, cert.getCertInfo("hmm", 1));
        // With an ID number given, the CN is that number plus the identifier. Renewal keeps the CN
        // while changing the serial.
        assertEquals("CN=430102199202021234@" + Util.getIdentifier(app), cert.getCertInfo("hmm", 0));
        server.stop();
    }

    @Test
    public void serverRefusalsAndFailedImportsReachTheCaller() throws Exception {
        enrol("lilei", "CN=李雷@dev01, O=zsd", "123456");
        LocalServer server = new LocalServer(null);
        IMSSdk.initialization(app, server.address(), "mssp", "");
        // Every path matching .action now answers with failure code 100003, and both calls must
        // pass that code through unchanged.
        server.route(".action", e -> LocalServer.Reply.json("{\"resultcode\":\"100003\",\"resultmsg\":\"no such user\"}"));
        assertEquals("100003", call(l -> cert.requestDoubleCert("lucy", "lucy", "", "", "2222", l)).getResultID());
        assertEquals("100003", call(l -> cert.updateDoubleCert("lilei", "lilei", "123456", l)).getResultID());
        // success with a certificate that answers none of the requests made here
        String other = cert.getP7bCert("lilei");
        // The server now claims success but returns the enrolled certificate, which matches none
        // of the new requests. Both calls end with IE1003, and the failed request stores nothing.
        server.route(".action", e -> LocalServer.Reply.json(new JSONObject().put("resultcode", "000000").put("p7b", other).toString()));
        assertEquals("IE1003", call(l -> cert.requestCert("hmm", "430102199202021234", "", "1111", l)).getResultID());
        assertFalse(cert.checkCertExist("hmm"));
        assertEquals("IE1003", call(l -> cert.updateCert("lilei", "123456", l)).getResultID());
        server.stop();
    }

    @Test
    public void companionAppInstalled() {
        // The check is false until the companion package is installed in the shadow package
        // manager, and true afterwards.
        assertFalse(IMSSdk.isInfosecAPPInstalled(app));
        PackageInfo info = new PackageInfo();
        info.packageName = "cn.com.brivotia.mobilecert";
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(IMSSdk.isInfosecAPPInstalled(app));
    }
}
