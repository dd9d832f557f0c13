package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the financial module's servers. Any POST outside /ibf/ goes to the FSP shield
 * gateway that HydraGatewayApp and IBHydraGatewayApp call: form or multipart requests signed as
 * the SDK's RequestUtil.buildSdkRequest signs them (app id, stage, group, a timestamp within five
 * minutes, a nonce used once, the HMAC signature with the app's secret); it answers a signed
 * request with an ApiResponse JSON whose Base64 body tells what arrived (path, text parameters,
 * files with size and MD5), and refuses others with 401. POSTs under /ibf/ go to the service that
 * IBHttpPlugin sends EncDec envelopes to: the "data" envelope is opened (Envelope) and the answer
 * {"code":"0000","msg":"ok","method":...,"data":<what was sent>} comes back sealed under the same
 * userKey; an envelope that does not open gets 400. GETs are served from the files under root.
 */
public class Gateway extends LocalServer {
    private final String appId;
    private final String appSecret;
    private final String stage;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    /** On the port the app's settings name (R.string.gateway_httpPort). */
    public Gateway(File root, int port, String appId, String appSecret, String stage) throws IOException {
        super(root, port);
        this.appId = appId;
        this.appSecret = appSecret;
        this.stage = stage;
        route("", e -> !"POST".equals(e.method) ? null : e.path.startsWith("/ibf/") ? envelope(e) : gateway(e));
    }

    private Reply envelope(Exchange e) throws Exception {
        String data = e.param("data");
        JsonObject in = data == null ? null : JsonParser.parseString(data).getAsJsonObject();
        String userKey = in == null || !in.has("userKey") ? "" : in.get("userKey").getAsString();
        String plain = in == null || userKey.isEmpty() ? null : Envelope.open(userKey, text(in, "key"),
                text(in, "value"), text(in, "sign"), userKey);
        if (plain == null) {
            return reply(400, "{\"code\":\"9001\",\"msg\":\"envelope refused\"}");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "0000");
        answer.addProperty("msg", "ok");
        answer.addProperty("method", e.path.substring("/ibf/".length()));
        answer.add("data", JsonParser.parseString(plain));
        String[] sealed = Envelope.seal(userKey, answer.toString(), userKey).split("~\\|~");
        JsonObject out = new JsonObject();
        out.addProperty("key", sealed[0]);
        out.addProperty("value", sealed[1]);
        out.addProperty("sign", sealed[2]);
        out.addProperty("userKey", userKey);
        return Reply.json(out.toString());
    }

    private Reply gateway(Exchange e) throws Exception {
        List<String> params = new ArrayList<>();
        JsonObject texts = new JsonObject();
        JsonArray files = new JsonArray();
        String type = e.http.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String body = new String(e.body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split("\r\n" + Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                String head = end < 0 ? "" : part.substring(0, end);
                String name = attribute(head, "name");
                if (name == null) {
                    continue;
                }
                byte[] content = part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
                String filename = attribute(head, "filename");
                if (filename == null) {
                    String value = new String(content, StandardCharsets.UTF_8);
                    params.add(name + "=" + value);
                    texts.addProperty(name, value);
                } else {
                    JsonObject file = new JsonObject();
                    file.addProperty("name", name);
                    file.addProperty("filename", filename);
                    file.addProperty("size", content.length);
                    file.addProperty("md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content))));
                    files.add(file);
                }
            }
        } else {
            for (Map.Entry<String, String> p : e.params.entrySet()) {
                params.add(p.getKey() + "=" + p.getValue());
                texts.addProperty(p.getKey(), p.getValue());
            }
        }
        String refused = refusal(e, params);
        if (refused != null) {
            return reply(401, "{\"statusCode\":401,\"message\":\"" + refused + "\"}");
        }
        JsonObject received = new JsonObject();
        received.addProperty("path", e.path);
        received.add("params", texts);
        received.add("files", files);
        JsonObject answer = new JsonObject();
        answer.addProperty("statusCode", 200);
        answer.addProperty("message", "ok");
        answer.addProperty("body", Base64.getEncoder().encodeToString(received.toString().getBytes(StandardCharsets.UTF_8)));
        return Reply.json(answer.toString());
    }

    /** Why the signed request is refused, or null when its headers check out. */
    private String refusal(Exchange e, List<String> params) throws Exception {
        String app = header(e, "S-Auth-AppId");
        String group = header(e, "S-Auth-Group");
        String timestamp = header(e, "S-Auth-Timestamp");
        String nonce = header(e, "S-Auth-Nonce");
        String signature = header(e, "S-Auth-Signature");
        if (!appId.equals(app) || !stage.equals(header(e, "S-Auth-Stage")) || group.isEmpty()) {
            return "unknown app, stage or group";
        }
        if (!timestamp.matches("\\d{1,18}") || Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) > 5 * 60 * 1000) {
            return "stale timestamp";
        }
        if (nonce.isEmpty() || !nonces.add(nonce)) {
            return "nonce used";
        }
        Collections.sort(params);
        String text = e.method + "\n" + e.path + "\n" + group + "\n" + app + "\n" + stage + "\n" + timestamp + "\n"
                + nonce + "\n" + String.join("&", params);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = Base64.getEncoder().encode(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.US_ASCII)) ? null : "bad signature";
    }

    private static String header(Exchange e, String name) {
        String value = e.http.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static String attribute(String head, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String text(JsonObject in, String name) {
        return in.has(name) ? in.get(name).getAsString() : "";
    }

    private static Reply reply(int status, String json) {
        return new Reply(status, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
