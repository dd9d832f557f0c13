/*
 * Drives the RequestManager singleton against a LocalServer rooted in a temporary folder. One
 * ProgressCallback records each outcome as "ok <body>" or "fail <message>", and records every
 * progress count. Each asynchronous call is followed by answer(), which idles the main looper
 * until an outcome arrives, so calls and checks strictly alternate. The synchronous calls return
 * an OkHttp Response that is read directly. The /echo route replies with the method and the
 * parameter map, and /upload echoes the raw request body, so assertions can look inside what was
 * really sent.
 */
package com.iflytek.hydra.framework.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RequestManager as a host uses it, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalServer server;
    /**
     * The one shared instance; setUp calls init on it again before each test with the Robolectric
     * application.
     */
    private final RequestManager manager = RequestManager.getInstance();
    /**
     * Outcomes in arrival order; answer() removes them from the front, so an outcome left
     * unconsumed would be matched against the next check.
     */
    private final List<String> answers = new ArrayList<>();
    private final List<Long> progress = new ArrayList<>();
    private final ProgressCallback callback = new ProgressCallback() {
        @Override
        public void onSuccess(String response) {
            // Successes must arrive on the main thread; a success delivered from a worker thread
            // fails this assertion inside the callback.
            assertTrue(Looper.getMainLooper().isCurrentThread());
            answers.add("ok " + response);
        }

        @Override
        public void onFail(String errMsg) {
            answers.add("fail " + errMsg);
        }

        @Override
        public void onProgress(long total, long sent) {
            // The sent count may reach the total but never pass it; only sent is kept, and the
            // upload test reads the list's size and last entry.
            assertTrue(sent <= total);
            progress.add(sent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(tmp.getRoot());
        // The reply is the method, a space and the parameter map's toString, e.g. GET {a=1, b=x};
        // LinkedHashMap keeps that a-then-b order.
        server.route("/echo", e -> LocalServer.Reply.json(e.method + " " + e.params));
        // Echoes the raw request body with status 200, so a multipart upload comes back with its
        // part headers and content.
        server.route("/upload", e -> new LocalServer.Reply(200, "text/plain", e.body));
        manager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper each time so that callbacks
     * posted to it run; it then removes the oldest outcome, or throws IndexOutOfBoundsException if
     * none came.
     */
    private String answer() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.remove(0);
    }

    @Test
    public void getAndPostReachTheServer() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a", 1);
        params.put("b", "x");
        manager.httpGet(server.url("/echo"), params, callback);
        assertEquals("ok GET {a=1, b=x}", answer());
        manager.httpPost(server.url("/echo"), params, callback);
        assertEquals("ok POST {a=1, b=x}", answer());
        // null parameters are accepted, and an unrouted path ends as a failure with the message
        // not found.
        manager.httpGet(server.url("/missing"), null, callback);
        assertEquals("fail not found", answer());
        // A server stopped right after it starts gives a URL that no longer answers; only the fail
        // prefix is checked, not the message.
        LocalServer closed = new LocalServer(null);
        closed.stop();
        manager.httpPost(closed.url("/echo"), params, callback);
        assertTrue(answer().startsWith("fail "));

        // The synchronous calls hand back the Response, which try-with-resources closes once its
        // body has been read.
        try (Response get = manager.syncHttpGet(server.url("/echo"), params)) {
            assertEquals("GET {a=1, b=x}", get.body().string());
        }
        try (Response post = manager.syncHttpPost(server.url("/echo"), params)) {
            assertEquals("POST {a=1, b=x}", post.body().string());
        }
    }

    @Test
    public void uploadSendsTheFileWithItsProgress() throws Exception {
        File file = tmp.newFile("notes.txt");
        StringBuilder text = new StringBuilder();
        while (text.length() < 10000) {
            text.append("line ").append(text.length()).append('\n');
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("owner", "me");

        assertNotNull(manager.httpUpload(server.url("/upload"), params, "file", file, callback));
        String body = answer();
        assertTrue(body.startsWith("ok "));
        assertTrue(body.contains("name=\"owner\"") && body.contains("me"));
        assertTrue(body.contains("name=\"file\"; filename=\"notes.txt\""));
        assertTrue(body.contains(text.toString()));
        // A body this size must report progress more than once, and the last report equals the
        // file's length, so progress counts the file's bytes only and not the whole multipart
        // body.
        assertTrue(progress.size() > 1);
        assertEquals(Long.valueOf(file.length()), progress.get(progress.size() - 1));

        manager.httpUpload(server.url("/upload"), params, "file", new File(tmp.getRoot(), "none.txt"), callback);
        assertTrue(answer().startsWith("fail "));

        RequestBody part = RequestBody.create(MediaType.parse("text/plain"), "hello");
        // syncHttpUpLoad returns a call that runs only on execute; the part goes under the field
        // doc with the filename a.txt, and both show up in the echo.
        try (Response sync = manager.syncHttpUpLoad(server.url("/upload"), params, "doc", "a.txt", part).execute()) {
            String echoed = sync.body().string();
            assertTrue(echoed.contains("filename=\"a.txt\"") && echoed.contains("hello"));
        }
    }
}
