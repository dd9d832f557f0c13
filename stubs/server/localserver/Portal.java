package localserver;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's portal (ApiConfig.appUrl, ".../wst-app/"). It serves the files under its
 * root (resources/app/android/version.json, resources/app/ios/app_info.json, the APK) and records
 * the JPush aliases it is asked to bind. For its signed-in users (users: session id and ID card
 * number) it hands out the files under files/ to sign (def/file/down), checks the signatures
 * def/user/synCa is sent: each must be of a file it handed out (its MD5 hex) and verify (SM3 with
 * SM2) against the certificate beside it; and def/user/getFaceId makes a face check order for the
 * user (its WeBank userId is the user's ID card number), signed for WeBank with the portal's ticket.
 */
public class Portal extends LocalServer {
    /** The session_id and registrationId pairs bound so far. */
    public final List<String[]> aliases = new ArrayList<>();
    /** The signed-in users: session id and ID card number. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    /** The signatures synCa accepted: type_id, the signed data and the signature. */
    public final List<String[]> signed = new ArrayList<>();
    private final Set<String> handedOut = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final String faceAppId = "IDA" + hex(4);
    private final String faceTicket = hex(16);
    private final String faceLicence = hex(32);

    public Portal(File root) throws IOException {
        super(root);
        route("/jpush/bindAlias", e -> {
            String session = e.param("session_id");
            String registration = e.param("registrationId");
            if (session == null || session.isEmpty() || registration == null || registration.isEmpty()) {
                return Reply.json("{\"code\":1001,\"msg\":\"session_id and registrationId are required\"}");
            }
            synchronized (aliases) {
                aliases.add(new String[]{session, registration});
            }
            return Reply.json("{\"code\":1000,\"msg\":\"ok\"}");
        });
        route("/def/file/down", e -> {
            String path = String.valueOf(e.param("file_path"));
            File f = new File(root, "files/" + path);
            if (!users.containsKey(String.valueOf(e.param("session_id")))) {
                return new Reply(401, "text/plain", "not signed in".getBytes(StandardCharsets.UTF_8));
            }
            if (path.contains("..") || !f.isFile()) {
                return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            byte[] bytes = Files.readAllBytes(f.toPath());
            handedOut.add(digest("MD5", bytes));
            return new Reply(200, "application/octet-stream", bytes);
        });
        route("/def/user/synCa", e -> {
            JSONArray list = new JSONArray(new String(e.body, StandardCharsets.UTF_8));
            List<String[]> accepted = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                String data = s.getString("data");
                if (!handedOut.contains(data) || !GmCa.verify(GmCa.certificate(Base64.getMimeDecoder().decode(s.getString("cert"))),
                        data.getBytes(StandardCharsets.UTF_8), Base64.getMimeDecoder().decode(s.getString("sign")))) {
                    return Reply.json("{\"code\":1002,\"msg\":\"签名验证失败\"}");
                }
                accepted.add(new String[]{e.param("type_id"), data, s.getString("sign")});
            }
            synchronized (signed) {
                signed.addAll(accepted);
            }
            return Reply.json("{\"code\":1000,\"msg\":\"ok\"}");
        });
        route("/def/user/getFaceId", e -> {
            String idNo = users.get(String.valueOf(e.param("session_id")));
            if (idNo == null) {
                return Reply.json("{\"code\":1001,\"msg\":\"请先登录\"}");
            }
            String nonce = hex(16);
            String[] parts = {faceAppId, idNo, nonce, "1.0.0", faceTicket};
            Arrays.sort(parts);
            return Reply.json(new JSONObject().put("code", 1000).put("msg", "ok").put("errorMsg", "")
                    .put("orderNo", e.param("type") + hex(8)).put("openApiAppId", faceAppId).put("openApiAppVersion", "1.0.0")
                    .put("openApiNonce", nonce).put("openApiUserId", idNo)
                    .put("openApiSign", digest("SHA-1", String.join("", parts).getBytes(StandardCharsets.UTF_8)))
                    .put("faceId", hex(16)).put("idNo", idNo).put("keyLicence", faceLicence).toString());
        });
    }

    /** The base URL the app's ApiConfig.appUrl takes. */
    public String appUrl() {
        return url("/wst-app/");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + bytes * 2 + "x", new BigInteger(1, b));
    }

    private static String digest(String algorithm, byte[] bytes) throws Exception {
        byte[] d = MessageDigest.getInstance(algorithm).digest(bytes);
        return String.format("%0" + d.length * 2 + "x", new BigInteger(1, d));
    }
}
