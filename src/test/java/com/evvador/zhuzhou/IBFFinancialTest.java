/*
 * Opens the financial module from a plain host activity and talks to it through the page bridge,
 * the same way the page does. A Gateway server built from the app's gateway settings is created on
 * the configured port before each test and stopped after it. open() starts IBFMainActivity from
 * the intent the host fires and finds its WebView. From then on, run() pumps the main looper and
 * records each script the module evaluates, exec() posts a message with a fresh callback id, and
 * result() polls the recorded scripts for that id's reply. Tests cover the HTTP plugin, its error
 * codes, the update flow, IBFHttp posts and uploads, and SecureUtil envelopes.
 */
package com.evvador.zhuzhou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvador.zhuzhou.api.IBFHttp;
import com.evvador.zhuzhou.api.IBHydraGatewayApp;
import com.evvador.zhuzhou.listener.IBFGateWayRequestListener;
import com.evvador.zhuzhou.listener.IBFNetRequestListener;
import com.evvador.zhuzhou.ui.IBFMainActivity;
import com.evvador.zhuzhou.utils.secure.SecureUtil;
import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiProgress;
import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;
import com.iflytek.hydra.framework.CroodsBridge;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.Envelope;
import localserver.Gateway;
import localserver.LocalServer;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The financial module as a host opens it, its page's messages sent as hydra.min.js sends them. */
@RunWith(RobolectricTestRunner.class)
public class IBFFinancialTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Replaced in the upload test with one using another secret; tearDown stops whichever instance
     * is current.
     */
    private Gateway gateway;
    private WebView web;
    /**
     * Every distinct script the module has evaluated in the WebView, in order; result() searches
     * it for callbacks.
     */
    private final List<String> js = new ArrayList<>();
    /**
     * Counter behind callback ids; JUnit makes a new instance per test, so each test's ids start
     * again at c1.
     */
    private int seq;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        gateway = new Gateway(tmp.getRoot(), port(), app.getString(R.string.gateway_appId),
                app.getString(R.string.gateway_appSecret), app.getString(R.string.gateway_stage));
    }

    /** The gateway port of the app's settings, where the stand-in listens. */
    private static int port() {
        // parseInt throws NumberFormatException if the port resource is not a decimal integer,
        // which fails setUp before any server starts.
        return Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.gateway_httpPort));
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private IBFMainActivity open(String param) throws Exception {
        // A bare Activity plays the host; enterFinancial is given a JSON object whose url field
        // holds the page address.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        IBFFinancial.enterFinancial(host, new JSONObject().put("url", param));
        // The intent the host started is replayed to build the module activity, so the module sees
        // exactly what the host would send.
        Intent intent = shadowOf(host).getNextStartedActivity();
        IBFMainActivity activity = Robolectric.buildActivity(IBFMainActivity.class, intent).setup().get();
        // The WebView sits as the first child of the first child of the content view; this cast
        // breaks if the module's layout changes.
        web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        run();
        return activity;
    }

    private void run() {
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String now = shadowOf(web).getLastEvaluatedJavascript();
            // The check uses reference inequality, so it records each new evaluation even when it
            // repeats the previous script's text, while the unchanged last value the shadow keeps
            // reporting is not added again.
            if (now != null && (js.isEmpty() || now != js.get(js.size() - 1))) {
                js.add(now);
            }
        }
    }

    private String exec(String service, String action, JSONObject params) throws Exception {
        // Ids follow the page's own naming, e.g. hydra.callbacks.c1 and then c2; callbacks are
        // later matched on this exact text.
        String id = "hydra.callbacks.c" + (++seq);
        ((CroodsBridge) shadowOf(web).getJavascriptInterface("croodsBridge")).exec("iflytek:" + new JSONObject()
                .put("service", service).put("action", action).put("callbackId", id).put("parameters", params));
        // Running the looper right away processes anything the bridge posted synchronously;
        // replies that come from network threads arrive later and are picked up by result().
        run();
        return id;
    }

    /** The page's callback of the message, waited for. */
    private JSONObject result(String id) throws Exception {
        // Up to 400 rounds of 25 ms (about 10 s), because plugin replies arrive from network
        // threads and are posted back to the main looper.
        for (int i = 0; i < 400; i++) {
            run();
            for (String s : js) {
                if (s.startsWith("try{" + id + "(")) {
                    // The reply is wrapped as try{ID(JSON);}catch(error){}: the prefix is the id
                    // plus 5 characters and the suffix is 17, e.g. for hydra.callbacks.c1 (18
                    // characters) the JSON starts at index 23.
                    return new JSONObject(s.substring(id.length() + 5, s.length() - 17));
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no callback " + id + " in " + js);
    }

    private static <T> T take(BlockingQueue<T> queue) throws Exception {
        // Keeps the main looper idle for up to about 10 s so that callbacks posted to it can fill
        // the queue, then polls for at most one more second; it returns null if nothing came.
        for (int i = 0; i < 400 && queue.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return queue.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void theModuleOpensItsPageAndHttpRequestGoesSealed() throws Exception {
        // Page and API addresses both point at the Gateway server, so the one server answers the
        // page load and the HTTP plugin.
        String page = gateway.url("/index.html");
        open(page);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        JSONObject data = new JSONObject().put("userKey", "k-123").put("amount", "100").put("name", "张三");
        JSONObject reply = result(exec("IBHttpPlugin", "httpRequest",
                new JSONObject().put("method", gateway.url("/ibf/loan/query")).put("data", data.toString())));
        assertEquals(10000, reply.getInt("code"));
        JSONObject answer = reply.getJSONObject("result");
        // The reply echoes the request: for path /ibf/loan/query it reports method loan/query and
        // data equal to what was sent, and the gateway counts exactly one request on that path.
        assertEquals("loan/query", answer.getString("method"));
        assertEquals(data.toString(), answer.getJSONObject("data").toString());
        assertEquals(1, gateway.requests("/ibf/loan/query"));

        // Nothing is expected to listen on loopback port 1, so the connection fails and the plugin
        // answers 99999.
        String failed = exec("IBHttpPlugin", "httpRequest",
                new JSONObject().put("method", "http://127.0.0.1:1/ibf/x").put("data", data.toString()));
        assertEquals(99999, result(failed).getInt("code"));
    }

    @Test
    public void unusableDataAndRepliesAreAnsweredAsErrors() throws Exception {
        IBFMainActivity module = open(gateway.url("/index.html"));
        String data = new JSONObject().put("userKey", "k-1").toString();
        // Missing data gives 20004, and data that is not JSON text gives 20005.
        assertEquals(20004, result(exec("IBHttpPlugin", "httpRequest", new JSONObject().put("method", gateway.url("/ibf/a")))).getInt("code"));
        assertEquals(20005, result(exec("IBHttpPlugin", "httpRequest",
                new JSONObject().put("method", gateway.url("/ibf/a")).put("data", "userKey=k-1"))).getInt("code"));
        LocalServer plain = new LocalServer(tmp.newFolder());
        // Sealed for k-1 but relabelled as k-2, so parseResponse cannot open it and returns the
        // error text checked below.
        JSONObject otherKey = SecureUtil.encrypt2(new JSONObject().put("n", 1), "k-1").put("userKey", "k-2");
        plain.route("/sealed", e -> LocalServer.Reply.json(otherKey.toString()));
        // a plain-text 404, and a JSON answer that is no envelope
        for (String url : new String[]{plain.url("/ibf/a"), gateway.url("/loan/query")}) {
            // Both a plain-text 404 and a JSON body that is not an envelope give 20005.
            assertEquals(20005, result(exec("IBHttpPlugin", "httpRequest", new JSONObject().put("method", url).put("data", data))).getInt("code"));
        }
        assertEquals("返回异常", IBFHttp.getInstance(module).parseResponse(
                new OkHttpClient().newCall(new Request.Builder().url(plain.url("/sealed")).build()).execute()));
        plain.stop();

        // A one-connection loopback server that promises a 100-byte body but sends only one byte
        // before closing its output, so the client reads a truncated response and the plugin
        // answers 99999.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{".getBytes(StandardCharsets.UTF_8));
                    s.shutdownOutput();
                    // The read loop keeps the socket open until the client closes it or 10 s pass,
                    // so the thread always ends.
                    s.setSoTimeout(10_000);
                    while (s.getInputStream().read() != -1) {
                        continue;
                    }
                } catch (IOException ignored) {
                }
            }).start();
            assertEquals(99999, result(exec("IBHttpPlugin", "httpRequest",
                    new JSONObject().put("method", "http://127.0.0.1:" + cut.getLocalPort() + "/ibf/a").put("data", data))).getInt("code"));
        }
    }

    @Test
    public void updateAppDownloadsANewerVersionAndInstallsItOnlyWhenSignedLikeTheApp() throws Exception {
        // A 100,000-byte file filled with 7s is placed in the gateway root and served at /app.apk;
        // the same bytes must reach the download path.
        byte[] apk = new byte[100_000];
        Arrays.fill(apk, (byte) 7);
        Files.write(new File(tmp.getRoot(), "app.apk").toPath(), apk);
        // External storage is marked mounted so that the download path under it can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = new File(Environment.getExternalStorageDirectory(), "channelWe.apk").getPath();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The app's own signing is set to a single signature, which each downloaded archive's
        // signature is compared against below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
                new Signature[]{new Signature("0a0b0c0d")};
        IBFMainActivity activity = open(gateway.url("/index.html"));

        // With version 1.0 the reply says no update is needed and no dialog is shown.
        JSONObject same = result(exec("ThirdAppPlugin", "updateApp", new JSONObject().put("versionCode", "1.0")));
        assertFalse(same.getJSONObject("result").getBoolean("isNeedUpdate"));
        assertNull(ShadowDialog.getLatestDialog());

        // Two rounds: an archive signed like the app, which leads to an install intent, and one
        // signed differently, which leads to none.
        for (String signer : new String[]{"0a0b0c0d", "0e0f"}) {
            // Drains activities started earlier so the only one left afterwards is the possible
            // install intent.
            while (shadowOf(activity).getNextStartedActivity() != null) {
                continue;
            }
            PackageInfo archive = new PackageInfo();
            archive.signatures = new Signature[]{new Signature(signer)};
            // The archive info is registered for the download path, so the signature the module
            // reads is the one set for this round.
            shadowOf(activity.getPackageManager()).setPackageArchiveInfo(path, archive);
            JSONObject newer = result(exec("ThirdAppPlugin", "updateApp", new JSONObject().put("versionCode", "1.1")
                    .put("versionDesc", "新版本").put("fileUrl", gateway.url("/app.apk"))));
            assertTrue(newer.getJSONObject("result").getBoolean("isNeedUpdate"));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("新版本", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Confirming the dialog starts the download; the loop then waits up to about 10 s for
            // the progress dialog to close.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            run();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            for (int i = 0; i < 400 && progress.isShowing(); i++) {
                run();
                Thread.sleep(25);
            }
            // A complete download leaves the progress at 100 and the downloaded file byte for byte
            // equal to the served one; both rounds overwrite the same path.
            assertEquals(100, progress.getProgress());
            assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
            Intent install = shadowOf(activity).getNextStartedActivity();
            if (signer.equals("0a0b0c0d")) {
                assertEquals(Intent.ACTION_VIEW, install.getAction());
                assertEquals("application/vnd.android.package-archive", install.getType());
                assertEquals(path, install.getData().getPath());
            } else {
                assertNull(install);
            }
        }
    }

    @Test
    public void ibfHttpPostsEnvelopesAndGatewayCallsAndUploadsAreSignedAndAnswered() throws Exception {
        IBFMainActivity module = open(gateway.url("/index.html"));
        IBFHttp http = IBFHttp.getInstance(module);
        // Both the plain-HTTP listener and the gateway callback feed this queue; a failure puts
        // its exception there, and the String or array casts below then fail.
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(4);
        // An empty userKey still produces a sealed envelope, because encrypt2 fills in a non-empty
        // key, as the SecureUtil test shows.
        http.post(gateway.url("/ibf/loan/list"), SecureUtil.encrypt2(new JSONObject().put("page", 1), ""), null,
                new IBFNetRequestListener() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        answers.add(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        answers.add(http.parseResponse(response));
                    }
                });
        JSONObject listed = new JSONObject((String) take(answers));
        assertEquals("loan/list", listed.getString("method"));
        assertEquals(1, listed.getJSONObject("data").getInt("page"));

        // Success is queued as a two-element array (response, result), failure as a one-element
        // array, and exceptions as themselves; received() and the 401 check depend on this shape.
        ApiCallback<ApiResponse> callback = new ApiCallback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response, ApiResponse result) {
                answers.add(new ApiResponse[]{response, result});
            }

            @Override
            public void onFailed(ApiResponse response) {
                answers.add(new ApiResponse[]{response});
            }

            @Override
            public void onHttpDone() {
            }

            @Override
            public void onException(Exception e) {
                answers.add(e);
            }

            @Override
            public void onDownloadProgress(ApiProgress progress) {
            }
        };
        // The image string is added to the posted parameters as imgData, as the echo below shows.
        http.gateWayPost("/loan/apply", new JSONObject().put("name", "张三").put("amount", "100"), "aW1n",
                new IBFGateWayRequestListener() {
                    @Override
                    public void onSuccess(ApiResponse response, ApiResponse result) {
                        callback.onSuccess(response, result);
                    }

                    @Override
                    public void onFailed(ApiResponse response) {
                        callback.onFailed(response);
                    }

                    @Override
                    public void onException(Exception e) {
                        callback.onException(e);
                    }
                });
        JSONObject received = received(take(answers));
        assertEquals("/loan/apply", received.getString("path"));
        assertEquals(new JSONObject().put("name", "张三").put("amount", "100").put("imgData", "aW1n").toString(),
                received.getJSONObject("params").toString());

        File a = tmp.newFile("a.txt");
        File b = tmp.newFile("b.jpg");
        Files.write(a.toPath(), "voice".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), new byte[3000]);
        IBHydraGatewayApp uploads = new IBHydraGatewayApp();
        // The uploader needs the module context and package name before request() is called.
        uploads.init(module, module.getPackageName());
        // The first path contains cloud-api, and there every file part is named file; on the other
        // path the parts are numbered file0, file1.
        for (String path : new String[]{"/cloud-api/upload", "/loan/upload"}) {
            uploads.request(path, new JSONObject().put("id", "7"), "parameter", Arrays.asList(a.getPath(), b.getPath()),
                    "file", callback, "upload");
            received = received(take(answers));
            // The parameter object is sent as a string form field named parameter, so the gateway
            // sees its JSON text.
            assertEquals("{\"id\":\"7\"}", received.getJSONObject("params").getString("parameter"));
            JSONObject first = received.getJSONArray("files").getJSONObject(0);
            JSONObject second = received.getJSONArray("files").getJSONObject(1);
            assertEquals(path.contains("cloud-api") ? "file,file" : "file0,file1", first.getString("name") + "," + second.getString("name"));
            assertEquals("a.txt", first.getString("filename"));
            assertEquals(3000, second.getInt("size"));
        }
        // The old server is stopped first to free the port; the new one checks signatures against
        // a different secret, so the next upload fails with status 401.
        gateway.stop();
        gateway = new Gateway(tmp.getRoot(), port(), module.getString(R.string.gateway_appId), "another secret",
                module.getString(R.string.gateway_stage));
        uploads.request("/loan/upload", new JSONObject(), "parameter", Arrays.asList(a.getPath()), "file", callback, "upload");
        assertEquals(401, ((ApiResponse[]) take(answers))[0].getStatusCode());
    }

    /** What the gateway says it received, from a successful answer. */
    private static JSONObject received(Object answer) throws Exception {
        // The answer itself is the assertion message, so an exception or failure array shows what
        // actually came back.
        assertTrue(String.valueOf(answer), answer instanceof ApiResponse[] && ((ApiResponse[]) answer).length == 2);
        assertEquals(200, ((ApiResponse[]) answer)[0].getStatusCode());
        // The success body is decoded as UTF-8 JSON describing what the gateway received.
        return new JSONObject(new String(((ApiResponse[]) answer)[1].getBody(), StandardCharsets.UTF_8));
    }

    @Test
    public void secureUtilSealsOpensAndRefusesTamperedEnvelopes() throws Exception {
        // An emoji outside the basic plane checks that multi-byte text survives the round trip.
        JSONObject plain = new JSONObject().put("name", "张三 😀").put("n", 1);
        assertEquals(plain.toString(), SecureUtil.decrypt(SecureUtil.encrypt(plain)).toString());
        assertEquals("x", SecureUtil.decrypt3(SecureUtil.encrypt3("x")));

        JSONObject sealed = SecureUtil.encrypt2(plain, "k-1");
        assertEquals("k-1", sealed.getString("userKey"));
        assertEquals(plain.toString(), SecureUtil.decrypt2(sealed).toString());
        // An empty userKey is replaced by a non-empty one in the sealed object.
        assertFalse(SecureUtil.encrypt2(plain, "").getString("userKey").isEmpty());
        String value = sealed.getString("value");
        // Swapping the first character of value between A and B makes decrypt2 return null, and so
        // does changing userKey.
        JSONObject tampered = new JSONObject(sealed.toString()).put("value", (value.charAt(0) == 'A' ? "B" : "A") + value.substring(1));
        assertNull(SecureUtil.decrypt2(tampered));
        assertNull(SecureUtil.decrypt2(new JSONObject(sealed.toString()).put("userKey", "k-2")));
        // An object with no envelope fields, only a code, opens to an empty object rather than
        // null.
        assertEquals("{}", SecureUtil.decrypt2(new JSONObject().put("code", "9001")).toString());
        assertNull(SecureUtil.base64ToString(new File(tmp.getRoot(), "none.jpg").getPath()));

        // encryptAttach carries the file string through unchanged as datafile next to a sealed
        // envelope that Envelope.open recovers; replacing the md5 with 0 makes open return null.
        JSONObject attach = SecureUtil.encryptAttach(plain, "ZmlsZQ==");
        assertEquals("ZmlsZQ==", attach.getString("datafile"));
        assertEquals(plain.toString(), Envelope.open("", attach.getString("key"), attach.getString("value"),
                attach.getString("sign"), attach.getString("md5")));
        assertNull(Envelope.open("", attach.getString("key"), attach.getString("value"), attach.getString("sign"), "0"));
    }
}
