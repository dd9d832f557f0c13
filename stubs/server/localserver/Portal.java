package localserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's portal (ApiConfig.appUrl, ".../wst-app/"). It serves the files under its
 * root (resources/app/android/version.json, resources/app/ios/app_info.json, the APK) and records
 * the JPush aliases it is asked to bind.
 */
public class Portal extends LocalServer {
    /** The session_id and registrationId pairs bound so far. */
    public final List<String[]> aliases = new ArrayList<>();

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
    }

    /** The base URL the app's ApiConfig.appUrl takes. */
    public String appUrl() {
        return url("/wst-app/");
    }
}
