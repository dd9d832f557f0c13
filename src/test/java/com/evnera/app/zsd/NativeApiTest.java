/*
 * Robolectric tests of the NativeApi Cordova plugin. Each test starts MainActivity against a fresh
 * Portal and calls actions through the activity's PluginManager, as the page would. It then reads
 * the answers from the native-to-JS queue. Screen actions are checked through the intents they
 * start and are answered by posting EventBus messages. The CA actions run against an InfosecServer
 * and a YunDun server that the whole class shares. exec numbers the callback IDs, heard decodes
 * queued messages into a list kept across calls, and answer polls until a message for the given ID
 * appears.
 */
package com.evnera.app.zsd;

import static com.evnera.app.zsd.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import cn.com.talrenia.HunancaCert;

import com.alipay.sdk.app.AlipayResultActivity;
import com.alipay.sdk.app.H5OpenAuthActivity;
import com.alipay.sdk.app.OpenAuthTask;
import com.evnera.app.zsd.bean.EventBusWXMessage;
import com.evnera.app.zsd.bean.scan.EventBusScanMessage;
import com.evnera.app.zsd.bean.search.EventBusSearchMessage;
import com.evnera.app.zsd.retrofit.client.ApiConfig;
import com.evnera.app.zsd.service.AppContext;
import com.evnera.app.zsd.ui.MediaControllerTestActivity;
import com.evnera.app.zsd.ui.ScanQrCodeActivity;
import com.evnera.app.zsd.ui.SearchActivity;
import com.evnera.app.zsd.ui.WebActivity;
import com.evnera.app.zsd.util.AppStorage;
import com.evnera.app.zsd.util.Md5Utils;
import com.evnera.app.zsd.wxapi.WXEntryActivity;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import localserver.InfosecServer;
import localserver.Portal;
import localserver.YunDun;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The page's cordova.exec(success, error, "NativeApi", action, [arg]) through the started app's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class NativeApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private static InfosecServer infosec;
    private static YunDun yunDun;
    private Portal portal;
    private Application app;
    private CordovaWebView web;
    private PluginManager plugins;
    private NativeToJsMessageQueue bridge;
    private final List<String> page = new ArrayList<>();
    private int calls;

    @BeforeClass
    public static void caServers() throws Exception {
        infosec = new InfosecServer(Files.createTempDirectory("infosec").toFile());
        // YunDun is given InfosecServer's address, and AppContext.cpIden points the app at YunDun.
        yunDun = new YunDun(infosec.address());
        AppContext.cpIden = yunDun.address();
    }

    @AfterClass
    public static void stopCa() {
        // cpIden is static, so it is cleared here for other test classes.
        AppContext.cpIden = "";
        yunDun.stop();
        infosec.stop();
    }

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        portal = new Portal(tmp.getRoot());
        ApiConfig.appUrl = portal.appUrl();
        put("wst-app/resources/app/android/version.json", "{'code':1000,'msg':'ok','data':{'version':1}}");
        // A stored wx app ID stops the activity from fetching app_info.json, which is not put in
        // this portal.
        app.getSharedPreferences("zsdParam", 0).edit().putString("app_id_wx", "wx5f1c0d2e3a4b6c7d").commit();
        // Actions are refused while this static flag is false, as the last test shows, so setup
        // waits for it.
        until(() -> AppContext.sdkInitialized);
        // The activity's appView field holds the CordovaWebView, and its PluginManager and message
        // queue are taken from it.
        web = ReflectionHelpers.getField(Robolectric.buildActivity(MainActivity.class).setup().get(), "appView");
        plugins = web.getPluginManager();
        bridge = ReflectionHelpers.getField(web, "nativeToJsMessageQueue");
        bridge.setBridgeMode(0); // cordova.js polling
    }

    @After
    public void stop() {
        portal.stop();
        web.stopLoading(); // the page never loads here: its timeout would show an error in a later test
        // AppStorage keeps a static instance, and clearing it gives the next test a fresh one.
        ReflectionHelpers.setStaticField(AppStorage.class, "instance", null);
    }

    private void put(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        // JSON is written with ' in place of " so it fits in Java literals, and every single quote
        // becomes a double quote.
        Files.write(f.toPath(), text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /** cordova.exec with these arguments (JSON, ' for "); returns the callback id. */
    private String exec(String action, String args) {
        // Pre-increment, so the first call's ID is NativeApi1, and IDs stay unique within a test.
        String id = "NativeApi" + ++calls;
        // The arguments are the JSON array text, in the form cordova.exec sends them.
        plugins.exec("NativeApi", action, id, args.replace('\'', '"'));
        return id;
    }

    /** The page's result for a call as the bridge encodes it: "S01 " success or "F0<status> " error, then the payload. */
    private String heard(String id) {
        // popAndEncode drains the queued messages into one string of length-prefixed items, for
        // example "18 S01 NativeApi3 sOK", where 18 counts the characters after the space.
        String s = bridge.popAndEncode(false);
        while (s != null && !s.isEmpty()) {
            int sp = s.indexOf(' '), end = sp + 1 + Integer.parseInt(s.substring(0, sp));
            // Decoded messages are kept in page, because a popped message is gone from the queue
            // and may answer a later lookup.
            page.add(s.substring(sp + 1, end));
            s = s.substring(end);
        }
        for (String m : page) {
            // Each item splits into status, callback ID and payload. A string payload keeps its s
            // type prefix.
            String[] p = m.split(" ", 3);
            if (p[1].equals(id)) {
                return p[0] + " " + p[2];
            }
        }
        return null;
    }

    private String answer(String id) throws Exception {
        String[] found = new String[1];
        until(() -> (found[0] = heard(id)) != null);
        return found[0];
    }

    private Intent started(Class<?> screen) {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Fails unless the next started activity is the given screen, and takes that intent off
        // the list.
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void sessionAttributesAreKeptInZsdParam() throws Exception {
        exec("clearSessionAttribute", "[]");
        // The set calls are not awaited, and their answers just stay queued.
        exec("setSessionAttribute", "[{'key':'sessionId','data':'s-1'}]");
        exec("setSessionAttribute", "[{'key':'city','data':''}]");
        assertEquals("S01 sOK", answer(exec("containsSessionAttribute", "['sessionId']")));
        // An empty value counts as absent; F09 carries Cordova's ERROR status, 9.
        assertEquals("F09 s本地无改参数", answer(exec("containsSessionAttribute", "['city']")));
        // Only sessionId appears in the map's text, so the empty city entry is not listed.
        assertEquals("S01 s{sessionId=s-1}", answer(exec("getSessionAttribute", "[]")));
        exec("removeSessionAttribute", "['city']");
        exec("removeSessionAttribute", "['sessionId']");
        assertEquals("F09 s本地无改参数", answer(exec("containsSessionAttribute", "['sessionId']")));
        // A pair without data fails with status 8, Cordova's JSON exception, and the set that
        // follows still works.
        assertEquals("F08 sJSON error", answer(exec("setSessionAttribute", "[{'key':'sessionId'}]")));
        exec("setSessionAttribute", "[{'key':'sessionId','data':'s-2'}]");
        assertEquals("S01 s{sessionId=s-2}", answer(exec("getSessionAttribute", "[]")));
    }

    @Test
    public void screensOpenWithThePagesArgumentsAndAnswerIt() throws Exception {
        exec("showHtml", "[{'url':'http://127.0.0.1/p.html','bg_color':'#409eff','isRefresh':true,'isShare':false,'shareContent':'看看'}]");
        Intent i = started(WebActivity.class);
        // Each page field lands in the intent extra of the same name.
        assertEquals("http://127.0.0.1/p.html #409eff true false 看看", i.getStringExtra("LoadURL") + " " + i.getStringExtra("bg_color")
                + " " + i.getBooleanExtra("isRefresh", false) + " " + i.getBooleanExtra("isShare", true) + " " + i.getStringExtra("shareContent"));
        exec("videoPlayer", "[{'videoUrl':'http://127.0.0.1/v.mp4','coverUrl':'','isPlay':true,'isFullScreen':true}]");
        i = started(MediaControllerTestActivity.class);
        assertEquals("http://127.0.0.1/v.mp4 true true", i.getStringExtra("videoUrl") + " " + i.getBooleanExtra("isPlay", false)
                + " " + i.getBooleanExtra("isFullScreen", false));
        exec("shareApp", "[]");
        // shareApp and shareUrl open the share screen with types 1 and 2. loginWithWX uses type 10
        // and answers with the code posted on EventBus.
        assertEquals(1, started(WXEntryActivity.class).getIntExtra("type", 0));
        exec("shareUrl", "[{'title':'标题','description':'说明','url':'http://127.0.0.1/s.html'}]");
        i = started(WXEntryActivity.class);
        assertEquals("2 标题 说明 http://127.0.0.1/s.html", i.getIntExtra("type", 0) + " " + i.getStringExtra("title") + " "
                + i.getStringExtra("description") + " " + i.getStringExtra("url"));

        String wx = exec("loginWithWX", "[]");
        assertEquals(10, started(WXEntryActivity.class).getIntExtra("type", 0));
        EventBus.getDefault().post(new EventBusWXMessage("0a1B2c3D"));
        assertEquals("S01 s0a1B2c3D", answer(wx));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        exec("scanQrCode", "[]"); // left unfinished
        started(ScanQrCodeActivity.class);
        String scan = exec("scanQrCode", "[]");
        started(ScanQrCodeActivity.class);
        exec("getSessionAttribute", "[]"); // answered at once while the scan is pending
        EventBus.getDefault().post(new EventBusScanMessage("ZSD-42"));
        // The pending scan's answer is a JSON object, so it carries no s prefix.
        assertEquals("S01 {\"code\":0,\"scanResult\":\"ZSD-42\"}", answer(scan));
        scan = exec("scanQrCode", "[]");
        EventBus.getDefault().post(new EventBusScanMessage("cancel"));
        // A posted cancel ends the scan with an error object holding code 1 and errorCode 100.
        assertEquals("F09 {\"code\":1,\"errorCode\":100,\"message\":\"退出扫码界面，扫码失败\"}", answer(scan));
        exec("searchWav", "[]"); // left unfinished
        started(SearchActivity.class);
        String search = exec("searchWav", "[]");
        started(SearchActivity.class);
        EventBus.getDefault().post(new EventBusSearchMessage("cancel"));
        // A cancel from the search screen ends the wav search with an error string.
        assertEquals("F09 s终止识别", answer(search));

        put("files/report.pdf", "%PDF-1.4 report");
        // A missing file is answered with the download-failed error, and an existing one is saved
        // under an office folder.
        String none = exec("downloadFile", "[{'fileUrl':'" + portal.url("/files/none.pdf") + "','isOpen':false}]");
        String report = exec("downloadFile", "[{'fileUrl':'" + portal.url("/files/report.pdf") + "','isOpen':true}]");
        assertEquals("F09 s下载失败", answer(none));
        String saved = answer(report);
        assertTrue(saved, saved.startsWith("S01 s下载成功：") && saved.endsWith("/office/report.pdf"));
        // substring(10) drops the 4-character status and the 6 characters of s plus the success
        // text, leaving the path.
        assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(new File(saved.substring(10)).toPath()), StandardCharsets.UTF_8));
    }

    /** The Alipay app as the device holds it: signed with the key the SDK expects of it. */
    private void installAlipay() throws Exception {
        // The SDK's static list, read by reflection. Its first entry supplies the package name in
        // field a and an RSA modulus in hex in field c.
        List<?> known = ReflectionHelpers.getStaticField(Class.forName("com.alipay.sdk.m.l.a"), "d");
        BigInteger modulus = new BigInteger((String) ReflectionHelpers.getField(known.get(0), "c"), 16);
        // The public key is that modulus with exponent 65537, encoded as an X.509
        // SubjectPublicKeyInfo.
        byte[] key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537))).getEncoded();
        X500Name name = new X500Name("CN=Alipay");
        // The certificate carries that public key but is signed by a freshly generated key, so
        // only the public key matches what the SDK holds.
        byte[] cert = new X509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L), name,
                SubjectPublicKeyInfo.getInstance(key)).build(new JcaContentSignerBuilder("SHA256withRSA")
                .build(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate())).getEncoded();
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = (String) ReflectionHelpers.getField(known.get(0), "a");
        alipay.versionCode = 200;
        alipay.signatures = new Signature[]{new Signature(cert)};
        shadowOf(app.getPackageManager()).installPackage(alipay);
    }

    @Test
    public void loginWithAliAsksAlipayAndItsAnswerBringsTheAuthCode() throws Exception {
        installAlipay();
        ShadowSystemClock.advanceBy(Duration.ofMillis(OpenAuthTask.f + 3001)); // no second sign-in within 3 s of the last
        String id = exec("loginWithAli", "[]");
        Intent ask = shadowOf(app).getNextStartedActivity();
        // The SDK opens the Alipay app by package with an alipays: URI.
        assertEquals("com.eg.android.AlipayGphone alipays", ask.getPackage() + " " + ask.getData().getScheme());
        // The payload query parameter is Base64 JSON, and its session is echoed in the reply
        // below.
        JSONObject payload = new JSONObject(new String(Base64.getDecoder().decode(ask.getData().getQueryParameter("payload")), StandardCharsets.UTF_8));
        assertTrue(payload.getString("mqpURL").contains("app_id%3DYOUR_ALIPAY_APP_ID"));

        Bundle result = new Bundle();
        result.putString("auth_code", "ali7a8b9c");
        result.putString("result_code", "SUCCESS");
        // The reply comes back as a VIEW intent on the app's own scheme, carrying the session and
        // a result bundle.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("__zsdloginwithali__://result"))
                .putExtra("session", payload.getString("session")).putExtra("result", result);
        ResolveInfo to = app.getPackageManager().resolveActivity(back, 0);
        // The manifest must route that scheme to the SDK's result activity, which is then launched
        // with the reply.
        assertEquals(AlipayResultActivity.class.getName(), to.activityInfo.name);
        Robolectric.buildActivity(AlipayResultActivity.class, back.setClassName(app, to.activityInfo.name)).setup();
        assertEquals("S01 sali7a8b9c", answer(id));

        // Another 3 seconds pass so the second sign-in is allowed, and its new session is read
        // from the new payload.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3001));
        id = exec("loginWithAli", "[]");
        String session = new JSONObject(new String(Base64.getDecoder().decode(shadowOf(app).getNextStartedActivity().getData()
                .getQueryParameter("payload")), StandardCharsets.UTF_8)).getString("session");
        result.remove("auth_code"); // an answer without an auth code
        Robolectric.buildActivity(AlipayResultActivity.class, new Intent(back).putExtra("session", session)).setup();
        // Without auth_code the call fails with the authorization-failed string.
        assertEquals("F09 s授权失败", answer(id));
    }

    @Test
    public void loginWithAliWithoutAlipayOpensTheSdksSignInPage() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(OpenAuthTask.f + 3001)); // no second sign-in within 3 s of the last
        exec("loginWithAli", "[]");
        // Without the Alipay app the SDK starts its own web sign-in activity.
        Intent web = started(H5OpenAuthActivity.class);
        app.getPackageManager().getActivityInfo(web.getComponent(), 0); // declared, or NameNotFoundException
        H5OpenAuthActivity screen = Robolectric.buildActivity(H5OpenAuthActivity.class, web).setup().get();
        // That activity's WebView must have loaded the SDK's sign-in page.
        WebView page = Launcher.find(screen.getWindow().getDecorView(), WebView.class).get(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://render.alipay.com/"));
        // Pressing back closes the sign-in screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void verifyFaceReadsTheCardThenTheFaceOncePerMinute() throws Exception {
        // Made without a session, this call is never answered.
        String signedOut = exec("verifyFace", "[]");
        exec("setSessionAttribute", "[{'key':'sessionId','data':'s-9'}]");
        exec("verifyFace", "[]");
        // With a session the portal does not know, the user gets the log-in-first toast.
        until(() -> ShadowToast.showedToast("请先登录"));

        portal.users.put("s-9", "43010219900101123X");
        // Once the ID number is on file for the session, the call succeeds and face recognition
        // starts.
        assertEquals("S01 sOK", answer(exec("verifyFace", "[]")));
        assertTrue(ShadowToast.showedToast("身份证匹配成功,正在启动人脸识别！"));
        exec("verifyFace", "[]");
        // A repeat within a minute is refused with a toast, and only two of the four calls reached
        // getFaceId.
        assertEquals("认证过于频繁，请一分钟后再试！", ShadowToast.getTextOfLatestToast());
        assertEquals(2, portal.requests("/def/user/getFaceId"));
        assertNull(heard(signedOut));
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) { // neither the ID number nor the face check's sign
            assertFalse(l.msg, l.msg.contains("43010219900101123X") || l.msg.contains("Sign="));
        }
    }

    @Test
    public void caCertificateIsDownloadedSignsFilesThePortalVerifiesAndIsDeleted() throws Exception {
        // The portal links session s-3 to this ID number for the signing checks.
        portal.users.put("s-3", "430102199001011234");
        exec("setSessionAttribute", "[{'key':'sessionId','data':'s-3'}]");
        put("files/c/a.pdf", "合同A");
        put("files/c/b.pdf", "合同B");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String person = "'idCardNo':'430102199001011234','userName':'李雷','mobileNo':'13800138000',";
        // The portal records each signature as the item ID, the file's MD5 and the signature, and
        // the assertions rebuild that record.
        String a = Md5Utils.md5("合同A".getBytes(StandardCharsets.UTF_8)), b = Md5Utils.md5("合同B".getBytes(StandardCharsets.UTF_8));

        assertEquals("S01 {\"code\":0}", answer(exec("downloadCACert", "[{" + person + "'certPIN':'123456'}]")));
        // A second download finds the certificate already there and answers with a string instead
        // of the code object.
        assertEquals("S01 s证书已下载", answer(exec("downloadCACert", "[{" + person + "'certPIN':'123456'}]")));
        String sign = answer(exec("signCABinary", "[{" + person + "'userpin':'123456','fileAddress':'c/a.pdf','itemID':'item-1'}]"));
        // sign.substring(5) drops "S01 s", leaving the signature text the portal must have
        // recorded.
        assertEquals("item-1 " + a + " " + sign.substring(5), String.join(" ", portal.signed.get(0)));
        // A wrong PIN fails the signing, with 20002 appended to the message.
        assertEquals("F09 s签名失败20002",
                answer(exec("signCABinary", "[{" + person + "'userpin':'654321','fileAddress':'c/b.pdf','itemID':'item-1'}]")));

        exec("deleteCACert", "[{}]");
        // Deletion is awaited by checking a new HunancaCert, and its toast starts with 10000.
        until(() -> !new HunancaCert().checkCertExist());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("10000"));
        // the failed sign above does not carry on after a plain download
        assertEquals("S01 {\"code\":0}", answer(exec("downloadCACert", "[{" + person + "'certPIN':'123456'}]")));
        exec("deleteCACert", "[{}]");
        until(() -> !new HunancaCert().checkCertExist());

        // without a certificate, the batch first downloads one
        String batch = answer(exec("batchCASign", "[{" + person + "'userpin':'123456','itemID':'item-2','fileAddress':"
                + "'[{\\'fileID\\':\\'f1\\',\\'fileAddress\\':\\'c/a.pdf\\'},{\\'fileID\\':\\'f2\\',\\'fileAddress\\':\\'c/b.pdf\\'}]'}]"));
        // The batch's fileAddress is a JSON array inside a string: each \' in the source becomes
        // an escaped double quote after the quote swap. The answer after "S01 s" is a JSON array
        // of fileID and sign pairs.
        JSONArray signs = new JSONArray(batch.substring(5));
        // There are three signatures so far, the earlier single one and the two from the batch,
        // hence index i + 1.
        assertEquals(3, portal.signed.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("item-2 " + (i == 0 ? a : b) + " " + signs.getJSONObject(i).getString("sign"), String.join(" ", portal.signed.get(i + 1)));
            assertEquals("f" + (i + 1), signs.getJSONObject(i).getString("fileID"));
        }
        assertTrue(new HunancaCert().checkCertExist());
        portal.stop();
        // With the portal stopped, signing reports the network error.
        assertEquals("F09 s网络异常，请检查网络！",
                answer(exec("signCABinary", "[{" + person + "'userpin':'123456','fileAddress':'c/a.pdf','itemID':'item-3'}]")));
    }

    @Test
    public void actionsAreRefusedWhileTheCaSdkHasNotStarted() throws Exception {
        // An unknown action gets status 7, Cordova's invalid-action status.
        assertEquals("F07 sInvalid action", answer(exec("noSuchAction", "[]")));
        AppContext.sdkInitialized = false;
        // With the SDK flag cleared, even a known action is refused the same way, a toast explains
        // why, and nothing is stored.
        assertEquals("F07 sInvalid action", answer(exec("setSessionAttribute", "[{'key':'sessionId','data':'s-1'}]")));
        assertEquals("20000初始化未成功，请检查网络或者重新初始化", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getSharedPreferences("zsdParam", 0).contains("sessionId"));
    }
}
