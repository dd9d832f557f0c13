package localserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Infosec certificate and PDF signing server (IMSSdk.HOST), under any application
 * name: /cert/requestCert.action, requestCertHN.action and updateCert.action issue certificates
 * from its GmCa for the P10s they are sent (updates only to users it has issued to); /sign/...
 * keeps the PDFs and seal images uploaded (under its root, served at their URLs), gives a user the
 * digest of a PDF to sign, checks the signature against the user's certificate, writes the signed
 * PDF (the PDF with its signature record appended as a PDF comment) and verifies signed PDFs.
 * Replies are JSON with "resultcode" ("000000" for success).
 */
public class InfosecServer extends LocalServer {
    public static final String OK = "000000";
    public static final String BAD_REQUEST = "100001";
    public static final String BAD_P10 = "100002";
    public static final String NO_USER = "100003";
    public static final String NO_FILE = "100004";
    public static final String BAD_SIGNATURE = "100005";
    private static final String MARK = "\n%InfosecSignature ";

    public final GmCa ca = new GmCa();
    /** The serials of the signing certificates issued to each username. */
    public final Map<String, Set<String>> users = new ConcurrentHashMap<>();
    /** Per username, the PDF whose digest it was last given to sign. */
    private final Map<String, JSONObject> signing = new ConcurrentHashMap<>();
    private final AtomicInteger files = new AtomicInteger();

    public InfosecServer(File root) throws Exception {
        super(root);
        route("/cert/requestCert.action", e -> certificate(e, false));
        route("/cert/requestCertHN.action", e -> certificate(e, true));
        route("/cert/updateCert.action", e -> users.containsKey(e.param("username"))
                ? certificate(e, false) : reply(NO_USER, "no certificate was issued to this user"));
        route("/sign/usePdfSign.action", e -> users.containsKey(String.valueOf(e.param("username")))
                ? reply(OK, "enabled") : reply(NO_USER, "not enabled"));
        route("/sign/uploadPdf.action", this::upload);
        route("/sign/getPdfData.action", this::pdfData);
        route("/sign/getPdfUrl.action", this::pdfUrl);
        route("/sign/pdfSignVerify.action", e -> verify(e.param("pdfinhex"), e.param("filelength")));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Reply reply(String code, String message) throws JSONException {
        return reply(new JSONObject(), code, message);
    }

    private static Reply reply(JSONObject o, String code, String message) throws JSONException {
        return Reply.json(o.put("resultcode", code).put("resultmsg", message).toString());
    }

    /** A signing certificate (p7b) and the encryption certificate in its envelope. */
    private Reply certificate(Exchange e, boolean realName) throws Exception {
        String user = e.param("username");
        if (empty(user) || empty(e.param("p10")) || empty(e.param("imei")) || realName && empty(e.param("mobile"))) {
            return reply(BAD_REQUEST, "username, p10, imei (and mobile for a real-name request) are required");
        }
        Map<String, String> issued;
        try {
            issued = ca.issueDouble(e.param("p10"));
        } catch (Exception x) {
            return reply(BAD_P10, "bad P10: " + x.getMessage());
        }
        users.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(issued.remove("serial"));
        return reply(new JSONObject(issued), OK, "issued");
    }

    /** Base64 data of the given length, or null. */
    private static byte[] data(String b64, String length) {
        try {
            return b64 != null && String.valueOf(b64.length()).equals(length) ? Base64.getDecoder().decode(b64) : null;
        } catch (IllegalArgumentException x) {
            return null;
        }
    }

    private String save(String dir, String ext, byte[] bytes) throws IOException {
        String name = files.incrementAndGet() + ext;
        File f = new File(root, dir + "/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return name;
    }

    /** type 1: a PDF, type 2: a PNG seal image. */
    private Reply upload(Exchange e) throws Exception {
        if (!users.containsKey(String.valueOf(e.param("username")))) {
            return reply(NO_USER, "not enabled");
        }
        byte[] bytes = data(e.param("pdfdata"), e.param("length"));
        boolean pdf = "1".equals(e.param("type"));
        String magic = pdf ? "%PDF-" : "\u0089PNG";
        if (bytes == null || !new String(bytes, 0, Math.min(bytes.length, magic.length()), StandardCharsets.ISO_8859_1).equals(magic)) {
            return reply(BAD_REQUEST, pdf ? "not a PDF" : "not a PNG image");
        }
        String name = save(pdf ? "pdf" : "seal", pdf ? ".pdf" : ".png", bytes);
        return reply(new JSONObject().put(pdf ? "pdfname" : "picname", name).put("url", url((pdf ? "/pdf/" : "/seal/") + name)), OK, "uploaded");
    }

    private byte[] digest(String alg, byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA1".equals(alg) ? "SHA-1" : "SHA-256").digest(bytes);
    }

    /** The digest (Base64) of an uploaded PDF, to be signed with the user's certificate. */
    private Reply pdfData(Exchange e) throws Exception {
        String user = e.param("username"), alg = e.param("digestalg");
        File pdf = new File(root, "pdf/" + e.param("pdfname"));
        X509Certificate cert = ca.issued(e.param("cert"));
        if (!users.containsKey(String.valueOf(user)) || cert == null || !users.get(user).contains(cert.getSerialNumber().toString(16))) {
            return reply(NO_USER, "no such certificate for this user");
        }
        if (!pdf.isFile() || !new File(root, "seal/" + e.param("picname")).isFile()) {
            return reply(NO_FILE, "upload the PDF and the seal image first");
        }
        if (!Arrays.asList("SHA1", "SHA256").contains(alg) || empty(e.param("pos")) || empty(e.param("page"))) {
            return reply(BAD_REQUEST, "digestalg, pos and page are required");
        }
        JSONObject job = new JSONObject();
        for (String k : new String[]{"pdfname", "picname", "digestalg", "cert", "reason", "pos", "page", "srcpdfname"}) {
            job.put(k, e.param(k));
        }
        job.put("data", Base64.getEncoder().encodeToString(digest(alg, Files.readAllBytes(pdf.toPath()))));
        signing.put(user, job);
        return reply(new JSONObject().put("data", job.get("data")).put("pdfname", e.param("pdfname")), OK, "digest");
    }

    /** Checks the signature of the user's last digest and writes the signed PDF. */
    private Reply pdfUrl(Exchange e) throws Exception {
        JSONObject job = signing.get(String.valueOf(e.param("username")));
        if (job == null) {
            return reply(NO_FILE, "no PDF is waiting for this user's signature");
        }
        byte[] sig = data(e.param("data"), String.valueOf(String.valueOf(e.param("data")).length()));
        if (!"SM2".equals(e.param("signalg")) || sig == null
                || !ca.verify(job.getString("cert"), Base64.getDecoder().decode(job.getString("data")), sig)) {
            return reply(BAD_SIGNATURE, "the signature does not verify");
        }
        signing.remove(e.param("username"));
        job.put("signature", e.param("data")).put("signer", ca.issued(job.getString("cert")).getSubjectX500Principal().getName());
        job.remove("data");
        byte[] pdf = Files.readAllBytes(new File(root, "pdf/" + job.getString("pdfname")).toPath());
        byte[] record = (MARK + job + "\n%%EOF\n").getBytes(StandardCharsets.UTF_8);
        byte[] signed = Arrays.copyOf(pdf, pdf.length + record.length);
        System.arraycopy(record, 0, signed, pdf.length, record.length);
        String name = save("pdf", ".pdf", signed);
        return reply(new JSONObject().put("pdfname", name).put("url", url("/pdf/" + name)), OK, "signed");
    }

    /** Verifies the signature record of a signed PDF against the PDF before it. */
    private Reply verify(String b64, String length) throws Exception {
        byte[] bytes = data(b64, length);
        if (bytes == null) {
            return reply(BAD_REQUEST, "pdfinhex and filelength do not agree");
        }
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int at = text.lastIndexOf(MARK), end = text.indexOf("\n%%EOF", at + 1);
        if (at < 0 || end < 0) {
            return reply(BAD_SIGNATURE, "the PDF has no signature");
        }
        JSONObject job = new JSONObject(new String(bytes, at + MARK.length(), end - at - MARK.length(), StandardCharsets.UTF_8));
        byte[] digest = digest(job.getString("digestalg"), Arrays.copyOf(bytes, at));
        if (!ca.verify(job.getString("cert"), digest, Base64.getDecoder().decode(job.getString("signature")))) {
            return reply(BAD_SIGNATURE, "the signature does not verify");
        }
        return reply(new JSONObject().put("signer", job.getString("signer")).put("reason", job.optString("reason"))
                .put("page", job.optString("page")), OK, "verified");
    }
}
