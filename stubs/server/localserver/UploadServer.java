package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the uniform upload server (ServerAPI.serverUrl, path /rest/upload). It stores the
 * files of each multipart upload under its root, as upload/<n>/<field>/<file name>, and answers
 * {"success":true,"message":"stored","data":{"fields":{..},"files":{field:[{name,size,md5,url}]}}}
 * with what it stored (the url serves the stored file); a request that is not multipart gets
 * success false.
 */
public class UploadServer extends LocalServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private final AtomicInteger uploads = new AtomicInteger();

    public UploadServer(File root) throws IOException {
        super(root);
        route("/rest/upload", e -> {
            String type = e.http.getRequestHeaders().getFirst("Content-Type");
            if (!"POST".equals(e.method) || type == null || !type.startsWith("multipart/form-data")) {
                return Reply.json("{\"success\":false,\"message\":\"a multipart POST is expected\"}");
            }
            String dir = "upload/" + uploads.incrementAndGet();
            JsonObject fields = new JsonObject();
            JsonObject files = new JsonObject();
            byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(e.body, delimiter, 0);
            while (start >= 0) {
                int headStart = start + delimiter.length + 2;
                int next = indexOf(e.body, delimiter, headStart);
                if (next < 0) {
                    break;
                }
                int headEnd = indexOf(e.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                String head = new String(e.body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(e.body, headEnd + 4, next - 2);
                Matcher name = NAME.matcher(head);
                Matcher fileName = FILE_NAME.matcher(head);
                name.find();
                if (fileName.find()) {
                    String path = dir + "/" + name.group(1) + "/" + new File(fileName.group(1)).getName();
                    File stored = new File(root, path);
                    stored.getParentFile().mkdirs();
                    Files.write(stored.toPath(), content);
                    JsonObject file = new JsonObject();
                    file.addProperty("name", stored.getName());
                    file.addProperty("size", stored.length());
                    file.addProperty("md5", md5(Files.readAllBytes(stored.toPath())));
                    file.addProperty("url", "/" + path);
                    if (!files.has(name.group(1))) {
                        files.add(name.group(1), new JsonArray());
                    }
                    files.getAsJsonArray(name.group(1)).add(file);
                } else {
                    fields.addProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
                start = next;
            }
            JsonObject data = new JsonObject();
            data.add("fields", fields);
            data.add("files", files);
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            answer.addProperty("message", "stored");
            answer.add("data", data);
            return Reply.json(answer.toString());
        });
    }

    static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
