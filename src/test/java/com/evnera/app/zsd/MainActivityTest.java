/*
 * Robolectric tests of the launch screen against a Portal that serves files from the temporary
 * folder. version.json drives the update dialog, app_info.json drives the stored share settings,
 * and a stored session ID drives the push alias binding. Each test writes the version file, starts
 * one or more activities, and uses until to poll while idling the main looper. It waits for the
 * dialog, toast, preference or request count it expects. ApiConfig.appUrl is static and is
 * repointed at each test's portal.
 */
package com.evnera.app.zsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evnera.app.zsd.retrofit.client.ApiConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import localserver.Portal;

import org.apache.cordova.CordovaWebView;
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
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Portal portal;
    private Application app;
    /**
     * Every started activity is kept here so tearDown can stop each one's page load.
     */
    private final List<MainActivity> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        portal = new Portal(tmp.getRoot());
        // Static, so it must be set before any activity starts, and each test overwrites it.
        ApiConfig.appUrl = portal.appUrl();
        put("wst-app/resources/app/ios/app_info.json",
                "{\"app_id_wx\":\"wxid\",\"secret_id_wx\":\"wxsecret\",\"app_id_qq\":\"qqid\"}");
        put("wst-app/download/wst.apk", "APK-BYTES");
    }

    @After
    public void tearDown() {
        portal.stop();
        for (MainActivity a : started) { // the page never loads here: its timeout would show an error in a later test
            ReflectionHelpers.<CordovaWebView>getField(a, "appView").stopLoading();
        }
    }

    private MainActivity start() {
        // setup drives the activity through create, start and resume, and the version request
        // follows from that.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        started.add(a);
        return a;
    }

    private void put(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void version(int code, int version, boolean forced) throws Exception {
        // With code 1000 the dialog depends on version and forced. msg is the text toasted for
        // other codes, and appUrl points at the APK the portal serves.
        put("wst-app/resources/app/android/version.json", "{\"code\":" + code + ",\"msg\":\"维护中\",\"data\":{\"version\":"
                + version + ",\"description\":\"d\",\"appUrl\":\"" + portal.url("/wst-app/download/wst.apk")
                + "\",\"forcedUpdate\":" + forced + ",\"debug\":false}}");
    }

    /**
     * Shared with NativeApiTest. The condition is checked before each idle, so one that is already
     * true returns at once, and after 10 seconds the test fails.
     */
    static void until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog keeps the last dialog even after it is dismissed, so only a dialog that
        // is still showing counts.
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void startLoadsLaunchUrlAndOffersNewerVersion() throws Exception {
        version(1000, 2, false);
        MainActivity a = start();
        until(() -> shownDialog() != null);
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView is the first child of the content view, and it must have been asked to load
        // the launch URL.
        assertEquals("https://localhost/index.html", shadowOf(web).getLastLoadedUrl());
        View d = shownDialog().getWindow().getDecorView();
        assertEquals("最新版本：V2", ((TextView) d.findViewById(R.id.update_dialog_versionCode)).getText().toString());
        // Version 2 is newer than the installed version, and an unforced update keeps the delay
        // button visible.
        assertEquals(View.VISIBLE, d.findViewById(R.id.update_dialog_delay).getVisibility());

        // The install and storage permissions are granted before confirming, for the download and
        // install that follow.
        shadowOf(app).grantPermissions(android.Manifest.permission.REQUEST_INSTALL_PACKAGES,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.findViewById(R.id.update_dialog_confirm).performClick();
        Intent[] install = new Intent[1];
        // The install intent only comes after the download, so the test polls for the started
        // activity.
        until(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The content URI's authority is the package name, and reading it through the content
        // resolver must give back the served APK bytes.
        assertEquals("com.evnera.app.zsd", install[0].getData().getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(install[0].getData())) {
            assertEquals("APK-BYTES", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void webViewFollowsTheKeyboard() throws Exception {
        version(1000, 1, false);
        MainActivity a = start();
        View web = ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        int screen = web.getRootView().getHeight();
        // With the display 200 pixels shorter, a global layout pass must shrink the web view's
        // height to match. For a root height H, the expected height is H - 200.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(screen - 200); // the keyboard takes 200 px
        web.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(screen - 200, web.getLayoutParams().height);
    }

    @Test
    public void forcedUpdateHidesDelayAndEqualVersionShowsNothing() throws Exception {
        version(1000, 2, true);
        start();
        until(() -> shownDialog() != null);
        assertEquals(View.GONE, shownDialog().getWindow().getDecorView().findViewById(R.id.update_dialog_delay).getVisibility());
        shownDialog().dismiss();

        version(1000, 1, false);
        start();
        // The test waits for the second start's version request, then a short sleep and an idle
        // give any dialog a chance to show before asserting that none did.
        until(() -> portal.requests("/version.json") == 2);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shownDialog());
    }

    @Test
    public void forcedUpdateWhoseDownloadFailsLetsTheUserGoOn() throws Exception {
        version(1000, 2, true);
        start();
        until(() -> shownDialog() != null);
        // Stopping the portal makes the APK download fail once confirm is pressed, and the dialog
        // must still close.
        portal.stop();
        shownDialog().getWindow().getDecorView().findViewById(R.id.update_dialog_confirm).performClick();
        until(() -> shownDialog() == null);
    }

    @Test
    public void serverCodeAndNetworkErrorsAreToasted() throws Exception {
        version(1001, 2, false);
        start();
        // Code 1001 is not 1000, so the file's msg text is toasted.
        until(() -> "维护中".equals(ShadowToast.getTextOfLatestToast()));

        portal.stop();
        start();
        // With the portal down the request fails and the network-error text is toasted.
        until(() -> "网络异常，请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareInfoIsStoredOnlyWhileWeChatIdIsMissing() throws Exception {
        version(1000, 1, false);
        start();
        // The IDs from app_info.json land in the zsdParam preferences. The second start finds
        // app_id_wx already there and does not fetch the file again.
        until(() -> "wxid".equals(prefs().getString("app_id_wx", null)));
        assertEquals("qqid", prefs().getString("app_id_qq", null));
        assertEquals("wxsecret", prefs().getString("secret_id_wx", null));

        start();
        until(() -> portal.requests("/version.json") == 2);
        assertEquals(1, portal.requests("/app_info.json"));
    }

    @Test
    public void aliasIsBoundOnceWithSessionAndRegistrationId() throws Exception {
        version(1000, 1, false);
        start();
        until(() -> portal.requests("/version.json") == 1);
        // No alias is bound while no sessionId is stored.
        assertEquals(0, portal.requests("/jpush/bindAlias"));

        prefs().edit().putString("sessionId", "session-7").commit();
        start();
        until(() -> prefs().getBoolean("isBindAlias", false));
        assertEquals(1, portal.aliases.size());
        // The bound alias pairs the stored session ID with the push registration ID.
        assertEquals("session-7", portal.aliases.get(0)[0]);
        assertEquals(cn.jpush.android.api.JPushInterface.getRegistrationID(app), portal.aliases.get(0)[1]);

        start();
        until(() -> portal.requests("/version.json") == 3);
        // isBindAlias is now true, so a third start binds nothing more.
        assertEquals(1, portal.requests("/jpush/bindAlias"));
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("zsdParam", Context.MODE_PRIVATE);
    }
}
