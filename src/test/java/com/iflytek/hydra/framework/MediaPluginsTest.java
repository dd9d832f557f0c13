/*
 * Robolectric tests that drive the image, upload and video plugins through the HydraActivityTest
 * container, sending each action as the page would and reading the JSON reply by its callback id.
 * Each test opens the page first, then plays the external parts itself: the proxy activity's
 * permission dialog, the camera app, the image picker, and local HTTP servers that store uploads
 * or serve a movie. The helpers share the page, activity and server fields, so anything that
 * touches activity needs open() to have run. Replies that arrive from another thread are polled by
 * await, which runs the main looper between tries. tearDown stops any server still held in the
 * field.
 */
package com.iflytek.hydra.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.iflytek.croods.utils.ScreenUtils;
import com.iflytek.croods.video.VideoPlayView;
import com.iflytek.hydra.framework.plugin.additional.image.ImagePlugin;
import com.iflytek.mobilex.uniform.ServerAPI;
import com.lzy.imagepicker.ui.ImageBrowseActivity;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import hydra.iflytek.com.croods_cmpt_systemvideo.R;
import localserver.LocalServer;
import localserver.UploadServer;

import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** ImagePlugin, UploadPlugin and VideoPlugin, each action sent as the page sends it, through the container. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPluginsTest {
    /**
     * Tests grant or deny this permission to control whether takePhoto asks through the proxy
     * first, and whether play starts at all.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** The container as HydraActivityTest drives it: the page's messages and the replies. */
    private final HydraActivityTest page = new HydraActivityTest();
    /**
     * Set by open(); camera and assertFitsScreen read it, so they need open() to have run first.
     */
    private HydraActivity activity;
    /**
     * Holds a server a test started; tearDown stops it if it is non-null, so a test that stops the
     * server itself also clears this field.
     */
    private LocalServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void imagesChosenCompressedPreviewedAndPhotoTaken() throws Exception {
        // The cache is static, so without clearing it, it would keep FileProvider roots from a
        // TemporaryFolder that an earlier test in the same JVM has already deleted.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots an earlier test's folders
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        open();
        // the camera allowed, storage not: once storage is granted the camera opens
        String id = exec("ImagePlugin", "takePhoto", "{}");
        // The camera is already granted, so storage is the first permission the proxy asks for.
        HydraProxyActivity ask = proxy();
        assertEquals(WRITE, ask.getIntent().getStringArrayExtra(HydraProxyActivity.EXTRA_PERMISSIONS)[0]);
        // Grant result 0 is PackageManager.PERMISSION_GRANTED; run() then lets the plugin start
        // the capture it held back.
        ask.onRequestPermissionsResult(ask.getIntent().getIntExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, 0), new String[]{WRITE}, new int[]{0});
        run();
        // The 1600x1200 JPEG the camera writes must come back as a file in the default image
        // directory, scaled down to fit the screen.
        String photo = await(camera(MediaStore.ACTION_IMAGE_CAPTURE, id, bitmap(1600, 1200, Bitmap.CompressFormat.JPEG))).getString("result");
        assertTrue(photo.startsWith(ImagePlugin.DEFAULT_IMAGE_DIR));
        assertFitsScreen(photo);

        // With storage granted now, the later captures start without a permission request, though
        // each capture still goes through a proxy activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        id = exec("ImagePlugin", "recordVideo", "{\"limitDuration\":10}");
        String video = await(camera(MediaStore.ACTION_VIDEO_CAPTURE, id, "movie".getBytes())).getString("result");
        assertTrue(video.startsWith(ImagePlugin.DEFAULT_VIDEO_DIR) && video.endsWith(".mp4"));
        // A cancelled capture (no bytes) replies code 10007.
        assertEquals(10007, result(camera(MediaStore.ACTION_IMAGE_CAPTURE, exec("ImagePlugin", "takePhoto", "{}"), null)).getInt("code"));

        // two images of my own in the device's media store, as a camera app leaves them
        byte[] a = bitmap(1200, 900, Bitmap.CompressFormat.JPEG);
        // The PNG is portrait and the JPEG landscape, so both orientations go through the
        // compression check.
        byte[] b = bitmap(900, 1400, Bitmap.CompressFormat.PNG);
        // Each row holds a display name, a MIME type and the encoded bytes to store.
        for (Object[] image : new Object[][]{{"a.jpg", "image/jpeg", a}, {"b.png", "image/png", b}}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, (String) image[0]);
            values.put(MediaStore.Images.Media.MIME_TYPE, (String) image[1]);
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                out.write((byte[]) image[2]);
            }
        }
        // Tapping grid positions 0 and 1 with "original" unchecked gives two JPEGs, each
        // recompressed to fit the screen.
        JSONArray chosen = await(choose("{\"count\":2}", false, 0, 1)).getJSONArray("result");
        assertEquals(2, chosen.length());
        for (int i = 0; i < 2; i++) {
            assertTrue(chosen.getString(i).startsWith(ImagePlugin.DEFAULT_IMAGE_DIR));
            assertFitsScreen(chosen.getString(i));
        }
        // one allowed, the original kept as it is
        JSONArray original = await(choose("{\"count\":1}", true, 1, 0)).getJSONArray("result");
        // A second tap beyond the count of 1 is refused with this toast, so only position 1 stays
        // chosen.
        assertEquals("最多选择1张图片", ShadowToast.getTextOfLatestToast());
        String kept = original.getString(0);
        // The order of media-store rows is not fixed, so the kept file is matched by extension: a
        // .png must equal b byte for byte, anything else must equal a.
        assertArrayEquals(kept.endsWith(".png") ? b : a, Files.readAllBytes(new File(kept).toPath()));
        // A count above 10 is refused at once with code 70051, without opening the picker.
        JSONObject tooMany = result(exec("ImagePlugin", "choose", "{\"count\":11}"));
        assertEquals(70051, tooMany.getInt("code"));
        assertEquals("最多只能选择10张图片", tooMany.getString("result"));

        // Preview replies 10000 immediately, then starts the browser activity. Index 1 of two
        // paths appears as the pager's item 1 and the one-based label "2/2".
        id = exec("ImagePlugin", "preview", "{\"index\":1,\"paths\":" + chosen + "}");
        assertEquals(10000, result(id).getInt("code"));
        Activity browse = Robolectric.buildActivity(ImageBrowseActivity.class, page.nextStarted()).setup().get();
        assertEquals(1, find(browse, ViewPager.class).get(0).getCurrentItem());
        assertEquals("2/2", find(browse, TextView.class).get(0).getText().toString());
    }

    @Test
    public void filesUploadedToTheServerAndRefused() throws Exception {
        // The upload server writes received files under serverRoot; ServerAPI.serverUrl points the
        // plugin at it.
        File serverRoot = tmp.newFolder("server");
        server = new UploadServer(serverRoot);
        ServerAPI.serverUrl = "http://" + server.address();
        File doc = tmp.newFile("a.txt");
        File pic = tmp.newFile("b.bin");
        File big = tmp.newFile("big.bin");
        Files.write(doc.toPath(), "hello".getBytes());
        // With fileSizeLimit 4, this 3000-byte file is accepted below, while the 5000-byte one is
        // refused with 70034.
        Files.write(pic.toPath(), random(3000));
        Files.write(big.toPath(), random(5000));
        open();

        JSONObject stored = await(exec("UploadPlugin", "upload", "{\"method\":\"save\",\"formData\":{\"user\":\"u1\"},\"fileSizeLimit\":4,"
                + "\"files\":{\"doc\":[\"hydra-file://" + doc + "\"],\"pics\":[\"" + pic + "\"]}}")).getJSONObject("result").getJSONObject("data");
        assertEquals("u1", stored.getJSONObject("fields").getString("user"));
        assertEquals("save", stored.getJSONObject("fields").getString("method"));
        for (String[] f : new String[][]{{"doc", doc.getPath()}, {"pics", pic.getPath()}}) {
            JSONObject file = stored.getJSONObject("files").getJSONArray(f[0]).getJSONObject(0);
            // Each file's url is relative to serverRoot, and the stored bytes must equal the local
            // file.
            assertArrayEquals(Files.readAllBytes(new File(f[1]).toPath()), Files.readAllBytes(new File(serverRoot, file.getString("url")).toPath()));
        }

        assertEquals(70034, result(exec("UploadPlugin", "upload", "{\"method\":\"save\",\"fileSizeLimit\":4,\"files\":{\"doc\":[\"" + big + "\"]}}")).getInt("code"));
        assertEquals(50003, result(exec("UploadPlugin", "upload", "{\"method\":\"save\",\"files\":{\"doc\":[\"" + tmp.getRoot() + "/none\"]}}")).getInt("code"));
        // The oversized file and the missing file were both refused before sending, so the server
        // counted only the first upload.
        assertEquals(1, server.requests("/rest/upload"));
        server.stop();
        // Against a stopped server the failure arrives asynchronously, hence await; with no active
        // network (next step) the reply is immediate.
        assertEquals(40001, await(exec("UploadPlugin", "upload", "{\"method\":\"save\",\"files\":{\"doc\":[\"" + doc + "\"]}}")).getInt("code"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(70002, result(exec("UploadPlugin", "upload", "{\"method\":\"save\",\"files\":{\"doc\":[\"" + doc + "\"]}}")).getInt("code"));
        // Already stopped above, so tearDown must not stop it again.
        server = null;
    }

    @Test
    public void videoFromTheFileServerPlayedThroughTheCacheAndClosed() throws Exception {
        File files = tmp.newFolder("files");
        byte[] movie = random(20000);
        Files.write(new File(files, "movie.mp4").toPath(), movie);
        server = new LocalServer(files);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        open();
        // The player view is added beside the web view in this parent, so the parent holds 2
        // children while a player is open and 1 after it closes.
        ViewGroup root = (ViewGroup) page.web.getParent();

        // play() increments seq before building its id, so seq + 1 predicts the callback id of the
        // next play.
        String id = "hydra.callbacks.c" + (page.seq + 1);
        VideoPlayView player = play("{\"url\":\"" + server.url("/movie.mp4") + "\",\"title\":\"Movie\"}");
        assertEquals(10000, result(id).getInt("code"));
        VideoView video = (VideoView) player.getChildAt(0);
        // the device's player reads the url it was given: the proxy's, which fetched the file once
        String proxied = shadowOf(video).getVideoPath();
        // The path is a loopback address, not the file server's url.
        assertTrue(proxied.startsWith("http://127.0.0.1:"));
        assertArrayEquals(movie, Okio.buffer(Okio.source(new URL(proxied).openStream())).readByteArray());
        assertArrayEquals(movie, Okio.buffer(Okio.source(new URL(proxied).openStream())).readByteArray());
        // Two full reads through the proxy cost the file server one request, so the second read
        // came from the cache.
        assertEquals(1, server.requests("/movie.mp4"));
        run();
        // Once the whole file is cached, the buffer bar's secondary progress reaches 100.
        assertEquals(100, ((SeekBar) player.findViewById(R.id.croods_vodka_timeline)).getSecondaryProgress());
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // 65000 ms, set in play(), shows as 01:05.
        assertEquals("01:05", ((TextView) player.findViewById(R.id.croods_vodka_end)).getText().toString());
        assertEquals("Movie", ((TextView) player.findViewById(R.id.croods_vodka_name)).getText().toString());
        assertTrue(video.isPlaying());

        // The first expand click turns the activity to landscape at full screen height; the second
        // restores portrait and the original height.
        int height = player.getLayoutParams().height;
        player.findViewById(R.id.croods_vodka_expand).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(ScreenUtils.getScreenSize(activity)[1], player.getLayoutParams().height);
        player.findViewById(R.id.croods_vodka_expand).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(height, player.getLayoutParams().height);
        page.controller.pause();
        assertFalse(video.isPlaying());
        page.controller.resume();
        // no brightness drag yet: the window keeps the system's brightness
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0);
        // a drag up on the left half brightens from the system's brightness
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        View mask = player.findViewById(R.id.croods_vodka_mask);
        // Each event is stamped 10 ms after the previous one. The touch stays at x = 10, in the
        // left half, and moves from y = 300 up to y = 200.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
            mask.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, e[0], 10, e[1], 0));
        }
        // 100 / 255f is the system brightness as a window fraction, so the window's brightness
        // must now exceed it.
        assertTrue(activity.getWindow().getAttributes().screenBrightness > 100 / 255f);
        // closed while playing: nothing more is posted to the screen
        player.findViewById(R.id.croods_vodka_ctrl).performClick();
        player.findViewById(R.id.croods_vodka_close).performClick();
        // After the close, running queued tasks, waiting 300 ms and finding the looper still idle
        // shows that no background work posted anything to the screen.
        run();
        Thread.sleep(300);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(1, root.getChildCount());
        // The last script sent to the page is the destroy callback for the first play's id.
        assertEquals(HydraActivityTest.destroy(id), page.js.get(page.js.size() - 1));

        // a source that is not there: the player fails
        player = play("{\"url\":\"" + server.url("/none.mp4") + "\"}");
        page.controller.pause();
        video = (VideoView) player.getChildAt(0);
        // The proxy answers 502 when the file server has no such file.
        assertEquals(502, ((java.net.HttpURLConnection) new URL(shadowOf(video).getVideoPath()).openConnection()).getResponseCode());
        // The error listener is fired by hand with what = 1 and extra = -1004 to get the "missing
        // source" toast.
        shadowOf(video).getOnErrorListener().onError(null, 1, -1004);
        assertEquals("文件或者视频源不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(1, root.getChildCount());
        // a format the player does not take (storage not granted, so nothing starts)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        // The .avi url is rejected with a toast, and no player view is added.
        exec("VideoPlugin", "play", "{\"url\":\"" + server.url("/movie.avi") + "\"}");
        assertEquals("视频格式不支持", ShadowToast.getTextOfLatestToast());
        assertEquals(1, root.getChildCount());
    }

    /** Plays as the page asks; the device's player knows the video's length (65 s) before it starts. */
    private VideoPlayView play(String params) {
        // Increments the shared seq so the id matches the numbering page.exec uses.
        String id = "hydra.callbacks.c" + (++page.seq);
        ((CroodsBridge) shadowOf(page.web).getJavascriptInterface("croodsBridge")).exec(HydraActivityTest.message("VideoPlugin", "play", id, params));
        ViewGroup root = (ViewGroup) page.web.getParent();
        // Runs main-looper tasks one at a time only until the player view appears, so tasks that
        // follow stay queued.
        while (root.getChildCount() < 2) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        VideoPlayView player = (VideoPlayView) root.getChildAt(1);
        // Set before run(), so the player already has the 65 s duration when it prepares.
        shadowOf((VideoView) player.getChildAt(0)).setDuration(65000);
        run();
        return player;
    }

    /** The camera app, started through the proxy, writes what it took to its output, or is cancelled (null). */
    private String camera(String action, String id, byte[] taken) throws Exception {
        HydraProxyActivity proxy = proxy();
        // The camera intent is the one the proxy started, and its EXTRA_OUTPUT uri is where the
        // plugin expects the file.
        Intent capture = shadowOf(proxy).getNextStartedActivity();
        assertEquals(action, capture.getAction());
        if (taken != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(taken);
            }
        }
        // Null bytes means the camera was cancelled. The grid's confirmation result is forwarded
        // the same way in choose.
        shadowOf(proxy).receiveResult(capture, taken == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent());
        run();
        return id;
    }

    /** The picker is tapped at these positions. */
    private String choose(String params, boolean original, int... taps) throws Exception {
        String id = exec("ImagePlugin", "choose", params);
        HydraProxyActivity proxy = proxy();
        Intent request = shadowOf(proxy).getNextStartedActivity();
        // The picker is built from the intent the proxy started, so it receives the plugin's count
        // limit.
        Activity grid = Robolectric.buildActivity(ImageGridActivity.class, request).setup().get();
        for (int tap : taps) {
            // Each tap is an item click at that grid position, with the position also used as the
            // id.
            find(grid, GridView.class).get(0).performItemClick(null, tap, tap);
        }
        find(grid, CheckBox.class).get(0).setChecked(original);
        // The first button in the tree confirms; its result code and intent are then passed back
        // to the proxy.
        find(grid, Button.class).get(0).performClick();
        shadowOf(proxy).receiveResult(request, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        run();
        return id;
    }

    private void assertFitsScreen(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, giving the size and MIME type without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int[] screen = ScreenUtils.getScreenSize(activity);
        assertEquals("image/jpeg", options.outMimeType);
        // Long side is compared with long side and short side with short side, so a landscape
        // photo fits a portrait screen as long as it is small enough.
        assertTrue(Math.max(options.outWidth, options.outHeight) <= Math.max(screen[0], screen[1]));
        assertTrue(Math.min(options.outWidth, options.outHeight) <= Math.min(screen[0], screen[1]));
    }

    private static byte[] bitmap(int width, int height, Bitmap.CompressFormat format) {
        // A solid colour at quality 95 makes valid files of the exact width and height.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(format, 95, out);
        return out.toByteArray();
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        // Seeded with the size, so each size gives the same bytes on every run, and the 3000- and
        // 5000-byte files differ.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static <T extends View> List<T> find(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Walks the whole window from the decor view, so get(0) is the first match in depth-first
        // tree order.
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private void open() {
        page.open(HydraActivityTest.PAGE, null);
        activity = page.activity;
        // Takes the start left by opening the page off the queue, so the next proxy() gets the
        // plugin's own start.
        page.nextStarted();
    }

    private HydraProxyActivity proxy() {
        return Robolectric.buildActivity(HydraProxyActivity.class, page.nextStarted()).setup().get();
    }

    private String exec(String service, String action, String params) {
        return page.exec(service, action, params);
    }

    private void run() {
        page.run();
    }

    private JSONObject result(String id) throws Exception {
        return page.result(id);
    }

    /** The callback of a reply that comes from another thread. */
    private JSONObject await(String id) throws Exception {
        // Gives up after ten seconds; until then result() throws AssertionError while there is no
        // reply, and the loop runs the looper and sleeps 20 ms between tries.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            try {
                return result(id);
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }
}
