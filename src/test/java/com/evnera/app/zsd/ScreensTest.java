/*
 * Starts each screen under Robolectric with an intent carrying the same extras its caller would
 * put in, then checks what the screen loads, shows, starts or posts. Replies that screens send
 * over the default EventBus reach the shared posts list through the Inbox subscriber. Inbox is
 * registered before each test and unregistered after it, so a test can assert the exact order of
 * every post. Helpers build intents, drain the main looper, build camera frames and speech
 * results, and register a WeChat package and its replies. Network cases use a LocalServer rooted
 * in a per-test temporary folder.
 */
package com.evnera.app.zsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.support.v4.content.FileProvider;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.evnera.app.zsd.bean.EventBusWXMessage;
import com.evnera.app.zsd.bean.scan.EventBusScanMessage;
import com.evnera.app.zsd.bean.search.EventBusSearchMessage;
import com.evnera.app.zsd.service.DownloadListener;
import com.evnera.app.zsd.service.FileDownloader;
import com.evnera.app.zsd.ui.MediaControllerTestActivity;
import com.evnera.app.zsd.ui.ScanQrCodeActivity;
import com.evnera.app.zsd.ui.SearchActivity;
import com.evnera.app.zsd.ui.WebActivity;
import com.evnera.app.zsd.util.AppConstants;
import com.evnera.app.zsd.util.AppStorage;
import com.evnera.app.zsd.util.PermissionUtils;
import com.evnera.app.zsd.util.RequestPermissionsActivity;
import com.evnera.app.zsd.util.SharedPrefs;
import com.evnera.app.zsd.wxapi.WXEntryActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screens NativeApi starts, each with the extras NativeApi puts in its intent. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * A fresh folder for each test, deleted afterwards; it is the LocalServer root and holds the
     * cover image and the file to download.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every message the Inbox hears, as "kind:message", in arrival order; tests compare the whole
     * list, so an extra or a missing post fails them.
     */
    private final List<String> posts = new ArrayList<>();
    private Application app;

    /** What NativeApi's subscribers would hear. */
    public class Inbox {
        @Subscribe
        public void scan(EventBusScanMessage m) {
            // The prefix records which of the three message types arrived, so a single list keeps
            // the channels apart while still showing how they interleave.
            posts.add("scan:" + m.getMessage());
        }

        @Subscribe
        public void search(EventBusSearchMessage m) {
            posts.add("search:" + m.getMessage());
        }

        @Subscribe
        public void wx(EventBusWXMessage m) {
            posts.add("wx:" + m.getMessage());
        }
    }

    /**
     * A non-static inner class, so its handlers append to this test instance's posts.
     */
    private final Inbox inbox = new Inbox();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before any screen starts, so a post made while a screen is created or
        // finishes is still heard.
        EventBus.getDefault().register(inbox);
    }

    @After
    public void tearDown() {
        // The default bus is process-wide, so an Inbox left registered would keep collecting posts
        // from later tests.
        EventBus.getDefault().unregister(inbox);
        // AppStorage keeps the first data directory it sees; each test has its own.
        ReflectionHelpers.setStaticField(AppStorage.class, "instance", null);
    }

    /**
     * Extras come in name/value pairs: even indexes are names and odd ones are values, so an odd
     * count throws at extras[i + 1]. Booleans and Integers keep their types so the screen can read
     * them as such; for example ("type", 10) puts an int extra. setup() takes the activity through
     * create, start and resume before it is returned.
     */
    private <T extends Activity> T start(Class<T> cls, Object... extras) {
        Intent intent = new Intent(app, cls);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) v);
            } else if (v instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) v);
            } else {
                // Any other value is cast to String, so a value of another type throws
                // ClassCastException here.
                intent.putExtra((String) extras[i], (String) v);
            }
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void idle() {
        // Runs everything queued on the paused main looper, so work a click or a start posted has
        // taken effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PopupWindow sheet() {
        // Drained first so a popup shown through queued work exists before the latest one is read;
        // otherwise an earlier popup, or none, could come back.
        idle();
        return shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void showHtmlLoadsThePageInItsColourAndTheSheetRefreshesAndShares() {
        // Refresh on, share off; the colour string is parsed, so "#ff0000" becomes opaque red,
        // 0xffff0000, on the title bar.
        WebActivity a = start(WebActivity.class, "LoadURL", "http://127.0.0.1/page.html", "isRefresh", true,
                "isShare", false, "shareContent", "看看这个", "bg_color", "#ff0000");
        WebView web = a.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1/page.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(0xffff0000, ((ColorDrawable) a.findViewById(R.id.web_title_bar).getBackground()).getColor());
        a.findViewById(R.id.web_more).performClick();
        PopupWindow sheet = sheet();
        assertTrue(sheet.isShowing());
        // With isShare false, the sheet's share row is hidden.
        assertEquals(View.GONE, sheet.getContentView().findViewById(R.id.share_layout).getVisibility());
        // Refresh must reload the WebView exactly once and close the sheet.
        sheet.getContentView().findViewById(R.id.refresh_img).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(sheet.isShowing());

        // The flags are swapped and the colour cannot be parsed; the screen is still expected to
        // start and load normally.
        WebActivity b = start(WebActivity.class, "LoadURL", "http://127.0.0.1/b.html", "isRefresh", false,
                "isShare", true, "shareContent", "看看这个", "bg_color", "not a colour");
        // A page title passed to the chrome client becomes the first line of the shared text.
        shadowOf((WebView) b.findViewById(R.id.web_view)).getWebChromeClient().onReceivedTitle(null, "B页");
        b.findViewById(R.id.web_more).performClick();
        sheet = sheet();
        assertEquals(View.GONE, sheet.getContentView().findViewById(R.id.refresh_layout).getVisibility());
        sheet.getContentView().findViewById(R.id.qq_friend).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        // The shared text is the title, shareContent and the loaded URL, joined by newlines.
        assertEquals("B页\n看看这个\nhttp://127.0.0.1/b.html", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(sheet.isShowing());

        // With both refresh and share off, the more button is gone, so no sheet can be opened.
        WebActivity c = start(WebActivity.class, "LoadURL", "http://127.0.0.1/c.html", "isRefresh", false,
                "isShare", false, "shareContent", "", "bg_color", "");
        assertEquals(View.GONE, c.findViewById(R.id.web_more).getVisibility());
    }

    /**
     * Native graphics mode, so Bitmap encoding and decoding handle real pixels and the rotated
     * size can be measured.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fileInputTakesAnAlbumPictureAnUprightPhotoOrNothing() throws Exception {
        WebActivity a = start(WebActivity.class, "LoadURL", "http://127.0.0.1/form.html", "isRefresh", false,
                "isShare", false, "shareContent", "", "bg_color", "#409eff");
        final List<String> answers = new ArrayList<>();
        ValueCallback<Uri[]> input = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answers.add(Arrays.toString(value));
            }
        };
        WebChromeClient chrome = shadowOf((WebView) a.findViewById(R.id.web_view)).getWebChromeClient();

        // Only the callback is given; a null WebView and null parameters must be enough to show
        // the chooser dialog.
        chrome.onShowFileChooser(null, input, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.picTextView).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The album result passes its data Uri to the callback as a one-element array.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));

        // With the camera permission already granted, the camera choice starts the capture at once
        // rather than asking first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots an earlier test's folders
        chrome.onShowFileChooser(null, input, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.camTextView).performClick();
        Intent shoot = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        Uri out = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a content Uri under the app's FileProvider authority, not a file Uri.
        assertEquals("content://com.evnera.app.zsd", out.getScheme() + "://" + out.getAuthority());
        // Writing through the resolver puts a 40x20 landscape JPEG into the file the activity
        // keeps in cameraFile.
        try (OutputStream o = app.getContentResolver().openOutputStream(out)) { // a photo taken sideways
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        File photo = ReflectionHelpers.getField(a, "cameraFile");
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Orientation ROTATE_90 means the screen must turn the image a quarter turn, so the sides
        // swap: 40x20 becomes 20x40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // A camera result carries no data, so the screen must rely on its own file.
        shadowOf(a).receiveResult(shoot, Activity.RESULT_OK, null);
        Bitmap upright = BitmapFactory.decodeFile(photo.getPath());
        assertEquals("20x40", upright.getWidth() + "x" + upright.getHeight());

        chrome.onShowFileChooser(null, input, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelTextView).performClick();
        // Cancel answers the callback with null, which Arrays.toString turns into "null"; the
        // camera answer is a file Uri for the rotated photo, not the content Uri handed to the
        // camera.
        assertEquals(Arrays.asList("[content://media/1]", "[" + Uri.fromFile(photo) + "]", "null"), answers);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A camera frame in NV21 (luminance, then chroma) showing this text as a QR code, or nothing. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds w*h luminance bytes followed by w*h/2 interleaved chroma bytes: 307200 +
        // 153600 = 460800 bytes in all.
        int w = 640, h = 480;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        // Chroma 128 carries no colour, so the frame is pure grey-scale, white where luminance is
        // 0xff.
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    if (code.get(x, y)) {
                        // Dark modules become luminance 0 inside a 300x300 square, offset 170
                        // across and 90 down so that it is centred: (640-300)/2 = 170 and
                        // (480-300)/2 = 90.
                        nv21[(y + 90) * w + x + 170] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    private ScanQrCodeActivity scanner() {
        ScanQrCodeActivity a = start(ScanQrCodeActivity.class);
        SurfaceView preview = a.findViewById(R.id.scan_preview);
        SurfaceHolder holder = preview.getHolder();
        // The test surface holder never creates a surface by itself, so every registered callback
        // is told surfaceCreated by hand before the test reads the screen's camera field.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        return a;
    }

    @Test
    public void scanQrCodeReadsTheCodeInThePreviewAndBackCancels() throws Exception {
        ScanQrCodeActivity a = scanner();
        Camera camera = ReflectionHelpers.getField(a, "camera");
        // A blank frame holds no code and must post nothing.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertTrue(posts.isEmpty());
        // The first frame with a code posts its text and finishes the screen.
        shadowOf(camera).invokePreviewCallback(frame("https://127.0.0.1/item?id=42"));
        assertEquals(Arrays.asList("scan:https://127.0.0.1/item?id=42"), posts);
        assertTrue(a.isFinishing());

        ScanQrCodeActivity b = scanner();
        b.onBackPressed();
        b.findViewById(R.id.scan_cancel).performClick();
        // Back and then the cancel button together must add only one scan:cancel, at index 1 after
        // the first screen's result.
        assertEquals("scan:cancel", posts.get(1));
        assertEquals(2, posts.size());
    }

    private SearchActivity search() {
        SearchActivity a = start(SearchActivity.class);
        // Drains work the screen queued at start before the test looks up the latest recognizer or
        // clicks anything.
        idle();
        return a;
    }

    private static Bundle results(String... texts) {
        Bundle b = new Bundle();
        // Shaped like a recognizer answer: candidate texts under RESULTS_RECOGNITION, with the
        // best one first.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return b;
    }

    @Test
    public void searchWavPostsTheBestRecognitionOrCancel() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SearchActivity a = search();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Partial results only update the text view and post nothing.
        recognizer.triggerOnPartialResults(results("打开"));
        assertEquals("打开", ((TextView) a.findViewById(R.id.search_text)).getText().toString());
        // Final results post only the first candidate and finish the screen; the second candidate
        // is dropped.
        recognizer.triggerOnResults(results("打开天气", "打开天启"));
        assertTrue(a.isFinishing());

        search();
        // A recognition error counts as cancel, and so does the cancel button on a third screen.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        search().findViewById(R.id.search_cancel).performClick();

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        search();
        // With the permission denied, the screen starts RequestPermissionsActivity; that intent is
        // built into a real activity and told the user refused, which must post cancel.
        Activity ask = Robolectric.buildActivity(RequestPermissionsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ask.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        search();
        ask = Robolectric.buildActivity(RequestPermissionsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Empty permission and result arrays must also end in cancel.
        ask.onRequestPermissionsResult(0, new String[0], new int[0]); // the request was interrupted
        // One recognized text, then four cancels: error, button, refusal and interruption.
        assertEquals(Arrays.asList("search:打开天气", "search:cancel", "search:cancel", "search:cancel", "search:cancel"), posts);
    }

    @Test
    public void installPermissionDialogsCancelRunsTheCallersListener() {
        // A plain platform Activity is enough to host the dialog.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> clicks = new ArrayList<>();
        PermissionUtils.showInstallPermissionDialog(a, (dialog, which) -> clicks.add(which));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Drained so a listener run through a queued message is also counted.
        idle();
        // Exactly one call, carrying BUTTON_NEGATIVE as the which code.
        assertEquals(Arrays.asList(DialogInterface.BUTTON_NEGATIVE), clicks);
    }

    @Test
    public void videoPlayerShowsTheCoverThenPlaysTheVideo() throws Exception {
        // Only the request for the cover is checked, not whether its bytes decode as an image.
        Files.write(tmp.newFile("cover.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // There is no movie.mp4 in the folder; the test checks only the video URI and play state.
        LocalServer server = new LocalServer(tmp.getRoot());
        try {
            MediaControllerTestActivity a = start(MediaControllerTestActivity.class, "videoUrl",
                    server.url("/movie.mp4"), "coverUrl", server.url("/cover.png"), "isPlay", false, "isFullScreen", false);
            VideoView video = a.findViewById(R.id.video_view);
            View cover = a.findViewById(R.id.video_cover);
            assertEquals(server.url("/movie.mp4"), shadowOf(video).getVideoURIString());
            assertEquals(View.VISIBLE, cover.getVisibility());
            assertFalse(video.isPlaying());
            // Waits, through MainActivityTest.until, until the server has seen a request for the
            // cover before the cover is clicked.
            MainActivityTest.until(() -> server.requests("/cover.png") > 0);
            cover.performClick();
            // Clicking the cover hides it and starts playback.
            assertEquals(View.GONE, cover.getVisibility());
            assertTrue(video.isPlaying());

            // An empty cover URL with isPlay and isFullScreen true: playback must start at once
            // and the window must carry FLAG_FULLSCREEN.
            MediaControllerTestActivity b = start(MediaControllerTestActivity.class, "videoUrl",
                    server.url("/movie.mp4"), "coverUrl", "", "isPlay", true, "isFullScreen", true);
            assertTrue(((VideoView) b.findViewById(R.id.video_view)).isPlaying());
            assertTrue((b.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running for later
            // tests.
            server.stop();
        }
    }

    /** The WeChat app as the device holds it: its package, signature and entry screen. */
    private void installWeChat() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The signature is the value of the SDK's WX_APP_SIGNATURE field, read by reflection.
        weChat.signatures = new Signature[]{new Signature((String) ReflectionHelpers.getStaticField(
                Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
        // Registers WeChat's entry component, so intents aimed at it resolve even with
        // checkActivities on.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity"));
    }

    /** The intent WeChat sends back to the app's entry screen with its answer, through the SDK's channel. */
    private Intent fromWeChat(BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response is written into the bundle in the SDK's own format, ready for the entry
        // screen to read.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=wx5f1c0d2e3a4b6c7d";
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = bundle;
        // send() starts an activity on app; the shadow records it instead of delivering it, and
        // the recorded intent is returned below.
        assertTrue(MMessageActV2.send(app, args));
        // The token extra is set on the captured intent with the same value as args.token.
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    @Test
    public void loginWithWXAsksWeChatAndPostsItsAuthCodeOrCancel() throws Exception {
        // Saves the app id in SharedPrefs under PARAM_KEY and app_id_wx.
        SharedPrefs.putValue(app, AppConstants.PARAM_KEY, "app_id_wx", "wx5f1c0d2e3a4b6c7d");
        // From here on, starting an activity that nothing resolves throws instead of being
        // recorded.
        shadowOf(app).checkActivities(true);
        // Type 10 with no WeChat installed: the screen finishes, shows the unavailable toast and,
        // as the final list shows, posts wx:cancel.
        assertTrue(start(WXEntryActivity.class, "type", 10).isFinishing());
        assertEquals(app.getString(R.string.wx_unavailable), ShadowToast.getTextOfLatestToast());

        installWeChat();
        assertTrue(start(WXEntryActivity.class, "type", 10).isFinishing());
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // Once WeChat is installed, type 10 sends an auth request to its package with the
        // snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", new SendAuth.Req(request.getExtras()).scope);

        SendAuth.Resp granted = new SendAuth.Resp();
        granted.code = "0a1B2c3D";
        SendAuth.Resp refused = new SendAuth.Resp();
        // The granted reply has a code and the default errCode; the refused one has
        // ERR_AUTH_DENIED and no code.
        refused.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(granted)).setup().get().isFinishing());
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(refused)).setup();
        // The earlier missing-app cancel comes first, then the granted code, then the refusal as
        // cancel.
        assertEquals(Arrays.asList("wx:cancel", "wx:0a1B2c3D", "wx:cancel"), posts);
    }

    @Test
    public void shareUrlSendsTheLinkToWeChatFromTheSheetAndCancelCloses() throws Exception {
        installWeChat();
        // Type 2 with title, description and url opens the share sheet as soon as the screen
        // starts.
        WXEntryActivity a = start(WXEntryActivity.class, "type", 2, "title", "标题", "description", "说明",
                "url", "http://127.0.0.1/s.html");
        PopupWindow sheet = sheet();
        assertTrue(sheet.isShowing());
        // pyq_share must send to the timeline scene, with the page's title, description and URL
        // unchanged.
        sheet.getContentView().findViewById(R.id.pyq_share).performClick();
        SendMessageToWX.Req sent = new SendMessageToWX.Req(shadowOf(app).getNextStartedActivity().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene);
        assertEquals("标题|说明|http://127.0.0.1/s.html", sent.message.title + "|" + sent.message.description + "|"
                + ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
        assertTrue(a.isFinishing());

        // Type 1 without extras still shows the sheet; its cancel closes the sheet and finishes
        // the screen, and neither path posts anything.
        WXEntryActivity b = start(WXEntryActivity.class, "type", 1);
        sheet = sheet();
        sheet.getContentView().findViewById(R.id.cancel_txt).performClick();
        assertFalse(sheet.isShowing());
        assertTrue(b.isFinishing());
        assertTrue(posts.isEmpty());
    }

    @Test
    public void downloadFileSavesTheServedFileOrFailsOnTheMainThread() throws Exception {
        // Served at /files/report.pdf; none.pdf is never written, so its request gets a 404.
        File served = new File(tmp.newFolder("files"), "report.pdf");
        Files.write(served.toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
        LocalServer server = new LocalServer(tmp.getRoot());
        final List<String> heard = new ArrayList<>();
        DownloadListener listener = new DownloadListener() {
            // Tags any callback made off the main thread, so the untagged expected list proves
            // every callback arrives on the main thread.
            private String where() {
                return Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread";
            }

            @Override
            public void onPrepare() {
                heard.add("prepare" + where());
            }

            @Override
            public void onSuccess(String path) {
                heard.add(path + where());
            }

            @Override
            public void onFailed(Throwable e) {
                heard.add("failed " + e.getMessage() + where());
            }
        };
        try {
            for (String name : new String[]{"report.pdf", "none.pdf"}) {
                FileDownloader downloader = new FileDownloader(app, server.url("/files/" + name));
                downloader.setListener(listener);
                downloader.start();
                // Each download adds two entries, prepare and then success or failure; n is fixed
                // before waiting so the next download starts only after both have arrived.
                final int n = heard.size() + 2;
                MainActivityTest.until(() -> heard.size() == n);
            }
        } finally {
            server.stop();
        }
        // Entry 1 is the path that report.pdf was saved to.
        File saved = new File(heard.get(1));
        assertEquals(Arrays.asList("prepare", saved.getPath(), "prepare",
                "failed HTTP 404 " + server.url("/files/none.pdf")), heard);
        // The file is saved under an office folder, keeping the served name.
        assertTrue(saved.getPath().endsWith("/office/report.pdf"));
        assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The failed download must leave no none.pdf beside the saved file.
        assertFalse(new File(saved.getParentFile(), "none.pdf").exists());
    }
}
