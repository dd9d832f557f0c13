/*
 * Starts HydraActivity the way a host does, with URL and config extras, then finds its WebView and
 * talks to it through the page bridge. run() pumps the main looper and records each script the
 * engine evaluates; exec() sends a message with a fresh callback id; result() looks up that id's
 * reply among the recorded scripts. Tests cover BasePlugin actions, unknown services and actions,
 * prompt delivery, key binding, link and script handling, page caching, and the engine thread's
 * shutdown. The nested HostPlugin checks that activity results and permission answers reach a
 * registered plugin through HydraProxyActivity.
 */
package com.iflytek.hydra.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.iflytek.hydra.framework.bridge.JsMessage;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The container as a host starts it, with the page's messages sent as hydra.min.js sends them. */
@RunWith(RobolectricTestRunner.class)
public class HydraActivityTest {
    /**
     * Only ever loaded into Robolectric's shadow WebView, which records the URL without fetching
     * it.
     */
    static final String PAGE = "http://127.0.0.1:1/index.html";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final List<String> js = new ArrayList<>();
    /**
     * Kept so that tests can drive the lifecycle through pause, stop and destroy.
     */
    ActivityController<HydraActivity> controller;
    HydraActivity activity;
    WebView web;
    int seq;
    /**
     * Set only by the cache test, hence the null check in tearDown.
     */
    private LocalServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** A host plugin: what a host registers through the container. */
    public static class HostPlugin extends HydraPlugin {
        /**
         * The message to answer when a result arrives; only one is held, so a second request
         * before the first answer replaces it.
         */
        private JsMessage pending;

        public HostPlugin(HydraEngine engine) {
            super(engine);
        }

        public void fail(JsMessage m) {
            // Lets a test check how the engine answers a plugin method that throws.
            throw new IllegalStateException("broken");
        }

        public void pick(JsMessage m) {
            pending = m;
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 7);
        }

        public void ask(JsMessage m) {
            pending = m;
            requestPermissions(8, new String[]{Manifest.permission.CAMERA});
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Replies with the request and result codes, e.g. {"request":7,"result":-1} for an OK
            // result on request 7.
            sendResult(pending, 10000, "{\"request\":" + requestCode + ",\"result\":" + resultCode + "}");
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode == 8) {
                // Reports whether the first permission was granted, since PERMISSION_GRANTED is 0.
                sendResult(pending, 10000, "{\"granted\":" + (grantResults[0] == 0) + "}");
            }
        }
    }

    void open(String url, HydraConfig config) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HydraActivity.class)
                .putExtra(HydraActivity.EXTRA_URL, url).putExtra(HydraActivity.EXTRA_CONFIG, config);
        controller = Robolectric.buildActivity(HydraActivity.class, intent).setup();
        activity = controller.get();
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view = ((ViewGroup) view).getChildAt(0);
        // The child may be a wrapper view rather than a platform WebView; getView() then supplies
        // the WebView that the shadow calls work on.
        web = (WebView) (view instanceof WebView ? view : ((com.tencent.smtt.sdk.WebView) view).getView());
        run();
    }

    /** Runs the main looper task by task, keeping each script the engine evaluates. */
    void run() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Starts from the script already reported so that an earlier evaluation is not recorded a
        // second time; the comparison is by reference.
        String last = shadowOf(web).getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String now = shadowOf(web).getLastEvaluatedJavascript();
            if (now != last) {
                js.add(now);
                last = now;
            }
        }
    }

    /** Sends a message as the page does and returns its callback id. */
    String exec(String service, String action, String params) {
        String id = "hydra.callbacks.c" + (++seq);
        ((CroodsBridge) shadowOf(web).getJavascriptInterface("croodsBridge")).exec(message(service, action, id, params));
        run();
        return id;
    }

    static String message(String service, String action, String id, String params) {
        // The params text is inserted as-is, so callers must pass JSON text such as {}.
        return "iflytek:{\"service\":\"" + service + "\",\"action\":\"" + action + "\",\"callbackId\":\"" + id
                + "\",\"parameters\":" + params + "}";
    }

    private static String call(String id, String result) {
        // Same wrapping that result() strips: a 5-character prefix after the id and a 17-character
        // suffix.
        return "try{" + id + "(" + result + ");}catch(error){}";
    }

    static String destroy(String id) {
        return "try{hydra.callbackDestroy(" + id + ");}catch(error){}";
    }

    /**
     * Does not wait: replies must already be recorded by an earlier run(); it throws listing the
     * scripts if none matches.
     */
    JSONObject result(String id) throws Exception {
        for (String s : js) {
            if (s.startsWith("try{" + id + "(")) {
                return new JSONObject(s.substring(id.length() + 5, s.length() - 17));
            }
        }
        throw new AssertionError("no callback " + id + " in " + js);
    }

    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pageMessagesReachBasePluginAndUnknownOnesAreAnswered() throws Exception {
        open(PAGE, null);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        String id = exec("BasePlugin", "getNetworkType", "{}");
        JSONObject network = result(id);
        assertEquals(10000, network.getInt("code"));
        assertFalse(network.getJSONObject("result").getString("network").isEmpty());
        // After answering, the engine evaluates a callbackDestroy for the same id as its last
        // script.
        assertEquals(destroy(id), js.get(js.size() - 1));

        assertEquals("com.evnera.app.zsd", result(exec("BasePlugin", "getAppInfo", "{}")).getJSONObject("result").getString("packageName"));
        assertEquals("android", result(exec("BasePlugin", "getDeviceInfo", "{}")).getJSONObject("result").getString("platform"));

        assertEquals(10000, result(exec("BasePlugin", "copy", "{\"content\":\"abc\"}")).getInt("code"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        JSONObject noContent = result(exec("BasePlugin", "copy", "{}"));
        // copy without content gives 20004 and names the missing parameter.
        assertEquals(20004, noContent.getInt("code"));
        assertEquals("缺少参数：content", noContent.getString("result"));

        id = exec("NoSuchPlugin", "run", "{}");
        // An unknown service gives 50001 with its name in the result, and the callback is still
        // destroyed; an unknown action on a known plugin gives 50002.
        assertEquals(50001, result(id).getInt("code"));
        assertTrue(result(id).getString("result").contains("NoSuchPlugin"));
        assertEquals(destroy(id), js.get(js.size() - 1));
        assertEquals(50002, result(exec("BasePlugin", "noSuchAction", "{}")).getInt("code"));

        // the prompt transport; other prompts stay the page's own
        id = "hydra.callbacks.p1";
        // Messages can also come through the JS prompt: the chrome client returns true for a
        // bridge message and false for an ordinary prompt, which is left to the page.
        JsPromptResult answer = new JsPromptResult(r -> { });
        assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, PAGE, message("BasePlugin", "getNetworkType", id, "{}"), "", answer));
        run();
        assertEquals(10000, result(id).getInt("code"));
        assertFalse(shadowOf(web).getWebChromeClient().onJsPrompt(web, PAGE, "name?", "", answer));
    }

    @Test
    public void aHostChromeClientAnswersTheGeolocationPrompt() {
        open(PAGE, null);
        WebChromeClient host = new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, true, false);
            }
        };
        List<String> allowed = new ArrayList<>();
        // Wrapping a host chrome client forwards the geolocation prompt to it; this host allows
        // the origin, so the callback records PAGE true.
        new HydraSystemWebChromeClient(host, activity.mEngine)
                .onGeolocationPermissionsShowPrompt(PAGE, (origin, allow, retain) -> allowed.add(origin + " " + allow));
        assertEquals(Collections.singletonList(PAGE + " true"), allowed);
    }

    @Test
    public void goBackAndClose() throws Exception {
        open(PAGE, null);
        String id = exec("BasePlugin", "goBack", "{}");
        // When the page cannot go back, goBack neither navigates nor evaluates any script, so no
        // reply is recorded.
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertTrue(js.isEmpty());
        shadowOf(web).setCanGoBack(true);
        id = exec("BasePlugin", "goBack", "{}");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(10000, result(id).getInt("code"));

        // close with callback and arguments finishes with RESULT_OK and copies both into the
        // result intent; without them it finishes with RESULT_CANCELED.
        exec("BasePlugin", "close", "{\"callback\":\"done\",\"arguments\":\"42\"}");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("done", shadowOf(activity).getResultIntent().getStringExtra("callback"));
        assertEquals("42", shadowOf(activity).getResultIntent().getStringExtra("arguments"));

        open(PAGE, null);
        exec("BasePlugin", "close", "{}");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Destroying the activity also destroys its WebView.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void destroyingTheContainerEndsItsEngineThread() throws Exception {
        open(PAGE, null);
        // Running a task on the engine captures its thread, which must end within 5 s of the
        // activity being destroyed.
        FutureTask<Thread> current = new FutureTask<>(Thread::currentThread);
        activity.mEngine.submit(current);
        Thread engine = current.get(5, TimeUnit.SECONDS);
        controller.pause().stop().destroy();
        engine.join(5000);
        assertFalse(engine.isAlive());
    }

    @Test
    public void boundKeysReachThePageUntilUnbound() throws Exception {
        // Built with enableX5(true), so open() goes through the wrapper branch when getting the
        // WebView.
        open(PAGE, new HydraConfig.Builder().enableX5(true).build());
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        String bound = exec("BasePlugin", "bindButton", "{\"keycode\":[\"volumeup\",\"menu\"]}");
        // Binding does not answer at once; replies come only when a bound key is pressed.
        assertTrue(js.isEmpty());

        // Volume up is consumed and produces one reply carrying its action; volume down is not
        // bound, so the script count stays at 1.
        assertTrue(activity.dispatchKeyEvent(volumeUp));
        run();
        assertEquals(call(bound, "{\"code\":10000,\"result\":{\"action\":\"volumeup\"}}"), js.get(0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        run();
        assertEquals(1, js.size());

        // An empty keycode list gives 20003.
        assertEquals(20003, result(exec("BasePlugin", "bindButton", "{\"keycode\":[]}")).getInt("code"));
        js.clear();
        String unbound = exec("BasePlugin", "unbindButton", "{\"keycode\":[\"volumeup\"]}");
        // Unbinding replies with EventType KeyEvent and destroys both its own callback and the
        // original bind callback, after which volume up evaluates nothing.
        assertEquals("KeyEvent", result(unbound).getJSONObject("result").getString("EventType"));
        assertTrue(js.contains(destroy(unbound)));
        assertTrue(js.contains(destroy(bound)));
        js.clear();
        activity.dispatchKeyEvent(volumeUp);
        run();
        assertTrue(js.isEmpty());
    }

    @Test
    public void webViewClientInjectsTheScriptAndOpensSpecialLinks() throws Exception {
        open(PAGE, null);
        // A request for the hydra script with a version in its name is answered from the asset
        // file, read relative to the working directory; other scripts get null and load normally.
        WebResourceResponse script = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://127.0.0.1:1/js/hydra-2.1.0.min.js");
        byte[] asset = Files.readAllBytes(new File("src/main/assets/js/hydra.min.js").toPath());
        assertEquals(new String(asset, StandardCharsets.UTF_8), read(script.getData()));
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://127.0.0.1:1/js/app.js"));

        // Drains the intent started while opening, so the next one read is the deep link's.
        nextStarted();
        // A custom scheme opens an ACTION_VIEW intent with the same data, and tel opens
        // ACTION_DIAL; an http link returns false and loads in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "iflyapp://open?id=1"));
        Intent deepLink = nextStarted();
        assertEquals(Intent.ACTION_VIEW, deepLink.getAction());
        assertEquals("iflyapp://open?id=1", deepLink.getDataString());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:1/next.html"));

        // With script injection turned off, the hydra script is not intercepted.
        open(PAGE, new HydraConfig.Builder().enableJsInject(false).build());
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://127.0.0.1:1/js/hydra-2.1.0.min.js"));
    }

    @Test
    public void scriptVersionKeepsEveryDigit() {
        open(PAGE, null);
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "http://127.0.0.1:1/js/hydra-2.10.12.min.js");
        // The version is taken whole from the file name, keeping multi-digit parts such as 10 and
        // 12.
        assertEquals("2.10.12", activity.mEngine.getJsVersion());
    }

    @Test
    public void phoneAndMessageLinksWithoutAnAppLeaveThePageRunning() {
        open(PAGE, null);
        // With activity checks on, starting an intent that no activity resolves throws; the links
        // are still reported as handled and the test does not fail.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sms:10086"));
    }

    @Test
    public void resultsAndPermissionsComeBackThroughTheProxy() throws Exception {
        open(PAGE, null);
        // Opening the container starts the proxy to ask for storage permission.
        Intent storage = nextStarted();
        assertEquals(HydraProxyActivity.ACTION_PERMISSION_RESULT, storage.getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.getStringArrayExtra(HydraProxyActivity.EXTRA_PERMISSIONS)[0]);

        activity.registerPlugin(HostPlugin.class);
        JSONObject failed = result(exec("HostPlugin", "fail", "{}"));
        // The plugin method throws, and the engine answers 99999.
        assertEquals(99999, failed.getInt("code"));

        String id = exec("HostPlugin", "pick", "{}");
        // The proxy is built from the intent the plugin caused; it starts the picker, and after
        // the result arrives it finishes and the plugin gets the request and result codes.
        HydraProxyActivity proxy = Robolectric.buildActivity(HydraProxyActivity.class, nextStarted()).setup().get();
        Intent picker = shadowOf(proxy).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(proxy).receiveResult(picker, Activity.RESULT_OK, new Intent());
        run();
        assertTrue(proxy.isFinishing());
        assertEquals(new JSONObject("{\"request\":7,\"result\":-1}").toString(), result(id).getJSONObject("result").toString());

        id = exec("HostPlugin", "ask", "{}");
        proxy = Robolectric.buildActivity(HydraProxyActivity.class, nextStarted()).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(proxy).getLastRequestedPermission().requestedPermissions[0]);
        // The grant given to the proxy reaches the plugin's permission callback, which replies
        // granted true.
        proxy.onRequestPermissionsResult(8, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        run();
        assertTrue(result(id).getJSONObject("result").getBoolean("granted"));
    }

    @Test
    public void sonicServesThePageFromItsCache() throws Exception {
        server = new LocalServer(tmp.getRoot());
        File page = new File(tmp.getRoot(), "page.html");
        Files.write(page.toPath(), "<p>one</p>".getBytes(StandardCharsets.UTF_8));
        String url = server.url("/page.html");
        HydraConfig sonic = new HydraConfig.Builder().enableSonic(true).build();

        open(url, sonic);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The first load through the cache serves the file's current text.
        assertEquals("<p>one</p>", read(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url).getData()));

        Files.write(page.toPath(), "<p>two</p>".getBytes(StandardCharsets.UTF_8));
        open(url, sonic);
        // After the file changes, a new container still gets the cached text, and a second request
        // for the same URL in that load falls through with null.
        assertEquals("<p>one</p>", read(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url).getData()));
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url));
    }

    private static String read(InputStream in) throws Exception {
        byte[] buffer = new byte[65536];
        int n = 0;
        int r;
        // Fills a 64 KiB buffer; the loop ends at end of stream or when the buffer is full,
        // because a zero-length read returns 0, so longer content is cut off.
        while ((r = in.read(buffer, n, buffer.length - n)) > 0) {
            n += r;
        }
        return new String(buffer, 0, n, StandardCharsets.UTF_8);
    }
}
