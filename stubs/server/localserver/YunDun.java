package localserver;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the YunDun server of the Hunan CA SDK (TalreNia's cpIden): getServiceIp answers
 * the Infosec server's address for "XA_IP"; requestCertDouble opens a certificate record for an
 * app (accessIden, projectIden) and a person, saveDownInfo records the certificate downloaded for
 * it (one whose CN is the record's openIden), deleteCert closes the record of a downloaded
 * certificate. Served over HTTPS. Replies are {"code": "200" for success, "msg", "object"}.
 */
public class YunDun extends LocalServer {
    /** One certificate record: what it was opened with, its certificate and state. */
    public static class Record {
        public final Map<String, String> fields;
        public String cert;
        public String state = "requested";

        Record(Map<String, String> fields) {
            this.fields = fields;
        }
    }

    /** The records by openIden. */
    public final Map<String, Record> records = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public YunDun(String infosecAddress) throws Exception {
        super(null, 0, true);
        route("/YunDun/api/getServiceIp", e -> "XA_IP".equals(e.param("ipIden"))
                ? reply("200", "ok", new JSONObject().put("xaIp", infosecAddress)) : reply("400", "unknown ipIden", null));
        route("/YunDun/api/requestCertDouble", e -> {
            for (String k : new String[]{"accessIden", "projectIden", "certNum", "custName", "mobileNo"}) {
                if (empty(e.param(k))) {
                    return reply("400", k + " is required", null);
                }
            }
            String openIden = new BigInteger(80, random).toString(36);
            records.put(openIden, new Record(new ConcurrentHashMap<>(e.params)));
            return reply("200", "ok", new JSONObject().put("openIden", openIden));
        });
        route("/YunDun/api/saveDownInfo", e -> {
            Record r = records.get(String.valueOf(e.param("openIden")));
            if (r == null || !"requested".equals(r.state) || !sameApp(r, e) || !r.fields.get("certNum").equals(e.param("certNum"))) {
                return reply("404", "no such certificate request", null);
            }
            String subject = subject(e.param("certO"));
            if (subject == null || !subject.startsWith("CN=" + e.param("openIden") + "@")) {
                return reply("400", "the certificate is not this request's", null);
            }
            r.cert = e.param("certO");
            r.state = "downloaded";
            return reply("200", "ok", null);
        });
        route("/YunDun/api/deleteCert", e -> {
            for (Record r : records.values()) {
                if ("downloaded".equals(r.state) && sameApp(r, e) && r.cert.equals(e.param("certO"))) {
                    r.state = "deleted";
                    return reply("200", "ok", null);
                }
            }
            return reply("404", "no such certificate", null);
        });
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean sameApp(Record r, Exchange e) {
        return r.fields.get("accessIden").equals(e.param("accessIden")) && r.fields.get("projectIden").equals(e.param("projectIden"));
    }

    private static String subject(String certificate) {
        try {
            return GmCa.certificate(Base64.getMimeDecoder().decode(certificate)).getSubjectX500Principal().getName();
        } catch (Exception x) {
            return null;
        }
    }

    private static Reply reply(String code, String msg, JSONObject object) throws JSONException {
        return Reply.json(new JSONObject().put("code", code).put("msg", msg).put("object", object).toString());
    }
}
