/*
 * Runs the whole app in one test. A static setup starts the CA servers and points AppContext at
 * one of them. start writes the portal's files, points ApiConfig and ServerAPI at local servers,
 * then launches MainActivity or enters the financial module, and calls step every 50 ms for the
 * configured seconds. step drains the main looper, starts activities asked for in the app's own
 * package, grants each new permission request, and prints toasts, dialogs and page traffic; once
 * and the seen list keep a repeated state from printing twice. The running list links the parts:
 * pages reads the first activity's views and screenshot draws the last.
 */
package com.evnera.app.zsd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evnera.app.zsd.retrofit.client.ApiConfig;
import com.evnera.app.zsd.service.AppContext;
import com.evvador.zhuzhou.IBFFinancial;
import com.iflytek.hydra.framework.CroodsBridge;
import com.iflytek.mobilex.uniform.ServerAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localserver.Gateway;
import localserver.InfosecServer;
import localserver.Portal;
import localserver.UploadServer;
import localserver.YunDun;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a device would: the local server stand-ins first, the settings that point the
 * app at them, then the launcher activity under Robolectric. It runs the main looper, plays the
 * system's part (starts the app's own activities when asked, answers permission requests with
 * "allow"), and prints what the screen shows; at the end it saves a screenshot.
 *
 * Options (-D...): start.serverVersion (the portal's app version, default 2), start.forced,
 * start.tap (the id name of a view to tap once it shows), start.seconds (how long to run, default
 * 8), start.screenshot (default target/start/screen.png), start.financial (a JSON param: opens the
 * financial module with it instead of MainActivity), start.exec (a Hydra message as the page's
 * hydra.exec sends it, {"service":..,"action":..,"callbackId":..,"parameters":{..}}: handed to the
 * page's bridge once it shows; what the page then hears is printed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Activities started through run, in start order; the host activity of the financial module is
     * never added.
     */
    private final List<Activity> running = new ArrayList<>();
    /**
     * Lines already printed by once, plus one "perm" key per permission request already answered.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Cleared after the first tap, so at most one tap happens per run.
     */
    private String tap = System.getProperty("start.tap", "");
    private String exec = System.getProperty("start.exec", "");
    /**
     * How many toasts have been printed; only a higher shown count prints the latest toast.
     */
    private int toasts;
    private static InfosecServer infosec;
    private static YunDun yunDun;

    /** The CA servers' stand-ins start before Robolectric makes the app (AppContext starts the CA SDK). */
    @BeforeClass
    public static void caServers() throws Exception {
        infosec = new InfosecServer(new File("target/start/infosec"));
        yunDun = new YunDun(infosec.address());
        // AppContext reads cpIden when the app is created, so it must be set here, before
        // Robolectric builds the application.
        AppContext.cpIden = yunDun.address();
        say("YunDun stand-in on " + yunDun.address() + ", Infosec stand-in on " + infosec.address());
    }

    @Test
    public void start() throws Exception {
        File dir = new File("target/start");
        Portal portal = new Portal(new File(dir, "portal"));
        portalFiles(portal);
        ApiConfig.appUrl = portal.appUrl();
        say("portal stand-in on " + portal.appUrl());
        UploadServer upload = new UploadServer(new File(dir, "upload"));
        // The upload server's address is given as host and port, so the scheme is added here.
        ServerAPI.serverUrl = "http://" + upload.address();
        say("upload stand-in on " + ServerAPI.serverUrl + ", storing under target/start/upload");

        String financial = System.getProperty("start.financial", "");
        // A non-empty start.financial enters the module instead, and MainActivity is not launched.
        Gateway gateway = financial.isEmpty() ? null : financial(financial);
        if (gateway == null) {
            run(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        }
        // A wall-clock deadline: with the default of 8 it runs for 8000 ms of steps, sleeping 50
        // ms between them.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 8);
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(50);
        }
        // The screenshot is taken while the servers still run; they are stopped only afterwards.
        screenshot(new File(System.getProperty("start.screenshot", "target/start/screen.png")));
        portal.stop();
        upload.stop();
        yunDun.stop();
        infosec.stop();
        if (gateway != null) {
            gateway.stop();
        }
    }

    /**
     * The financial module's start: its gateway and service stand-in (serving a page of its own),
     * then IBFFinancial.enterFinancial from a plain host activity with the JSON; a missing or
     * relative "url" is taken on the stand-in.
     */
    private Gateway financial(String json) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = new File("target/start/gateway");
        root.mkdirs();
        // The port, app id, secret and stage come from the app's own string resources, so the
        // gateway matches what the module expects.
        Gateway gateway = new Gateway(root, Integer.parseInt(app.getString(R.string.gateway_httpPort)), app.getString(R.string.gateway_appId),
                app.getString(R.string.gateway_appSecret), app.getString(R.string.gateway_stage));
        say("gateway stand-in on " + gateway.url("/"));
        // The built resources are served as app.apk for the page's updateApp button to download.
        Files.copy(new File("target/resources.ap_").toPath(), new File(root, "app.apk").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        write(new File(root, "index.html"), "<!doctype html><meta charset=\"utf-8\"><title>IBF</title>"
                + "<script src=\"js/hydra-2.1.0.min.js\"></script><script>function show(r){out.textContent=JSON.stringify(r);}</script>"
                + "<button onclick=\"hydra.exec('IBHttpPlugin','httpRequest',{method:location.origin+'/ibf/echo',"
                + "data:JSON.stringify({userKey:'demo',text:'hello'})},show)\">httpRequest</button>"
                + "<button onclick=\"hydra.exec('ThirdAppPlugin','updateApp',{versionCode:'1.1',versionDesc:'new',"
                + "fileUrl:location.origin+'/app.apk'},show)\">updateApp</button><pre id=\"out\"></pre>");
        JSONObject param = new JSONObject(json);
        String url = param.optString("url");
        // A url that starts with http is kept as it is; an empty one becomes
        // gateway.url("/index.html"), and "/x.html" becomes gateway.url("/x.html").
        param.put("url", url.startsWith("http") ? url : gateway.url(url.isEmpty() ? "/index.html" : url));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        say("financial module: IBFFinancial.enterFinancial(" + param + ")");
        IBFFinancial.enterFinancial(host, param);
        return gateway;
    }

    /** The portal's files: the app version it offers, the share ids and the APK to download. */
    private void portalFiles(Portal portal) throws Exception {
        File root = new File("target/start/portal");
        File res = new File(root, "wst-app/resources/app");
        new File(res, "android").mkdirs();
        new File(res, "ios").mkdirs();
        File apk = new File(root, "wst-app/download/wst.apk");
        apk.getParentFile().mkdirs();
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String version = System.getProperty("start.serverVersion", "2");
        // forcedUpdate comes from Boolean.getBoolean, which is true only when start.forced is set
        // to true, in any case.
        write(new File(res, "android/version.json"), "{\"code\":1000,\"msg\":\"ok\",\"data\":{\"version\":" + version
                + ",\"description\":\"新版本说明\",\"appUrl\":\"" + portal.url("/wst-app/download/wst.apk") + "\",\"forcedUpdate\":"
                + Boolean.getBoolean("start.forced") + ",\"debug\":false}}");
        write(new File(res, "ios/app_info.json"),
                "{\"app_id_wx\":\"wx5f1c0d2e3a4b6c7d\",\"secret_id_wx\":\"s3cr3tw3ch4t\",\"app_id_qq\":\"1109876543\"}");
    }

    private void write(File f, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void run(Intent intent) {
        try {
            // The intent must name a component; step passes only intents that do, and start builds
            // its own with one.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
            running.add(a);
            say("activity started: " + cls.getSimpleName());
        } catch (ClassNotFoundException e) {
            say("no such activity: " + intent);
        }
    }

    /** One turn of the device: main looper, started activities, permission requests, screen. */
    private void step() {
        // The shadow keeps only the last evaluated script, so pages runs after every single task
        // to catch each one.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            pages();
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // Intents for the app's own package are started here; the rest are only printed, as
        // requests to the system.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                run(next);
            } else {
                say("asks the system: " + next + (next.getData() != null ? " data=" + next.getData() : ""));
            }
        }
        // Iterates over a copy, because finished activities are removed from running inside the
        // loop.
        for (Activity a : new ArrayList<>(running)) {
            ShadowActivity sa = shadowOf(a);
            ShadowActivity.PermissionsRequest request = sa.getLastRequestedPermission();
            // The request object's identity hash makes the key, so each request is granted once
            // even though it stays the last one.
            if (request != null && !seen.contains("perm" + System.identityHashCode(request))) {
                seen.add("perm" + System.identityHashCode(request));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A fresh int array is all zeros, and 0 is PackageManager's granted value, so
                // every requested permission is reported as allowed.
                int[] granted = new int[request.requestedPermissions.length];
                say("permission allowed: " + String.join(", ", request.requestedPermissions));
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            if (a.isFinishing() || a.isDestroyed()) {
                running.remove(a);
                say("activity finished: " + a.getClass().getSimpleName());
            }
        }
        pages();
        // once keeps this from printing on every step while the result id stays the same.
        if (AppContext.resultId != null) {
            once("CA SDK start: " + AppContext.resultId + (AppContext.sdkInitialized ? ", initialised" : ""));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            once("dialog: " + textOf(d.getWindow().getDecorView()));
            if (!tap.isEmpty()) {
                // The id name is resolved in the app's package, and the view is tapped only once
                // it is shown in the dialog.
                int id = app.getResources().getIdentifier(tap, "id", app.getPackageName());
                View v = d.getWindow().getDecorView().findViewById(id);
                if (v != null && v.isShown()) {
                    say("tap: " + tap);
                    tap = "";
                    v.performClick();
                }
            }
        }
    }

    /** The pages on screen: what they load, the message of start.exec to send, what they hear. */
    private void pages() {
        // Only the first running activity is searched; with none running, find gets null and
        // returns an empty list.
        for (WebView w : find(running.isEmpty() ? null : running.get(0).getWindow().getDecorView(), WebView.class)) {
            once("page: " + shadowOf(w).getLastLoadedUrl());
            Object bridge = shadowOf(w).getJavascriptInterface("croodsBridge");
            // The instanceof check is also false when no bridge is registered yet, so the message
            // waits for a later step.
            if (!exec.isEmpty() && bridge instanceof CroodsBridge) {
                say("page sends: " + exec);
                ((CroodsBridge) bridge).exec("iflytek:" + exec);
                exec = "";
            }
            if (shadowOf(w).getLastEvaluatedJavascript() != null) {
                once("page hears: " + shadowOf(w).getLastEvaluatedJavascript());
            }
        }
    }

    /**
     * Prints each distinct line a single time for the whole run; seen is never cleared.
     */
    private void once(String line) {
        if (!seen.contains(line)) {
            seen.add(line);
            say(line);
        }
    }

    private static void say(String line) {
        System.out.println("[zsd] " + line);
    }

    private static String textOf(View v) {
        StringBuilder sb = new StringBuilder();
        // Visible, non-empty TextViews are joined in depth-first order with " | ", e.g. "Title |
        // OK".
        for (TextView t : find(v, TextView.class)) {
            if (t.isShown() && t.getText().length() > 0) {
                sb.append(sb.length() > 0 ? " | " : "").append(t.getText());
            }
        }
        return sb.toString();
    }

    static <T extends View> List<T> find(View v, Class<T> type) {
        // Pre-order walk: the view itself comes before its children, and a view that is not a
        // ViewGroup ends the branch.
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) v).getChildAt(i), type));
            }
        }
        return out;
    }

    /** The top activity, with the dialog that shows over it, drawn into a PNG. */
    private void screenshot(File file) throws Exception {
        if (running.isEmpty()) {
            return;
        }
        View root = running.get(running.size() - 1).getWindow().getDecorView();
        // Sizes are raised to at least 1, because createBitmap rejects a zero width or height.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            // Translucent black dims the activity under the dialog before the dialog is drawn.
            canvas.drawColor(0x66000000);
            canvas.save();
            // Centres the dialog: for a 1080-pixel-wide screen and an 800-pixel dialog, the shift
            // is 140.
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("screenshot: " + file.getPath());
    }
}
