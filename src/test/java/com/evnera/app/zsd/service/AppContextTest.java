/*
 * Exercises SDK start-up and the certificate flow against two local servers that are created once
 * for the whole class: an infosec server, and a YunDun server that is given the infosec address.
 * AppContext.cpIden is set to the YunDun address before the application exists and is cleared
 * after the last test, so every test shares the same servers and SDK state. Each SDK test first
 * calls started(), which pumps the main looper until AppContext reports initialisation. It then
 * drives listener-based SDK calls through call and checks the result ids together with what the
 * servers recorded.
 */
package com.evnera.app.zsd.service;

import static cn.com.brivotia.mobile.android.sign.InfosecPDFSignTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.talrenia.HunancaCert;
import cn.com.talrenia.HunancaSign;
import cn.com.talrenia.TalreNia;

import com.evnera.app.zsd.util.Md5Utils;

import java.nio.file.Files;

import localserver.InfosecServer;
import localserver.LocalServer;
import localserver.YunDun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    /**
     * Shared by every test; the YunDun records and the infosec CA are read directly to check what
     * the SDK actually sent.
     */
    private static InfosecServer infosec;
    private static YunDun yunDun;

    /** Before the application is made, as the start command does. */
    @BeforeClass
    public static void servers() throws Exception {
        infosec = new InfosecServer(Files.createTempDirectory("infosec").toFile());
        // The YunDun server is handed the infosec address, and the SDK later ends up with that
        // same address as IMSSdk.HOST, as checked in the first test.
        yunDun = new YunDun(infosec.address());
        AppContext.cpIden = yunDun.address();
    }

    @AfterClass
    public static void stop() {
        AppContext.cpIden = "";
        yunDun.stop();
        infosec.stop();
    }

    /**
     * Waits at most 10 seconds, idling the main looper every 10 ms so posted start-up callbacks
     * can run; once the deadline passes it still asserts, so a stalled start fails on the result
     * id instead of hanging.
     */
    private static void started() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!AppContext.sdkInitialized && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The result id is checked before the flag so that a failed start shows which id the SDK
        // recorded.
        assertEquals("20000", AppContext.resultId);
        assertTrue(AppContext.sdkInitialized);
    }

    @Test
    public void sdkStartsThenCertificateIsRequestedUsedAndDeleted() throws Exception {
        started();
        assertEquals(infosec.address(), IMSSdk.HOST);
        HunancaCert cert = new HunancaCert();
        // Before any request no certificate exists, and getBase64Cert answers with an id other
        // than 10000.
        assertFalse(cert.checkCertExist());
        assertNotEquals("10000", cert.getBase64Cert().getResultID());

        Result r = call(l -> new HunancaCert().requestDoubleCert(AppContext.appKey, AppContext.appCode,
                "430102199001011234", "李雷", "13800138000", "123456", l));
        assertEquals("10000", r.getResultID());
        assertTrue(cert.checkCertExist());
        // Only one request has been made, so the first record is the one it created; its state and
        // custName field show what the server received.
        YunDun.Record record = yunDun.records.values().iterator().next();
        assertEquals("downloaded 李雷", record.state + " " + record.fields.get("custName"));
        String base64 = new HunancaCert().getBase64Cert().getResultData();
        // The certificate stored by the SDK must equal the one the server issued.
        assertEquals(record.cert, base64);

        // The signed data is the bytes of the MD5 string of the text, not the raw digest bytes.
        byte[] data = Md5Utils.md5("合同".getBytes()).getBytes();
        r = call(l -> new HunancaSign().rawSign(data, "123456", l));
        assertEquals("10000", r.getResultID());
        // The signature is verified with the issued certificate; signing again with 654321 instead
        // of the requested PIN 123456 gives 20002.
        assertTrue(infosec.ca.verify(base64, data, java.util.Base64.getDecoder().decode(r.getResultData())));
        assertEquals("20002", call(l -> new HunancaSign().rawSign(data, "654321", l)).getResultID());

        // Requesting again while the certificate exists gives 20008; deleting marks the server
        // record deleted, and a second delete gives 20009.
        assertEquals("20008", call(l -> cert.requestDoubleCert(AppContext.appKey, AppContext.appCode,
                "430102199001011234", "李雷", "13800138000", "123456", l)).getResultID());
        assertEquals("10000", call(l -> cert.deleteCert(AppContext.appKey, AppContext.appCode, l)).getResultID());
        assertEquals("deleted", record.state);
        assertFalse(cert.checkCertExist());
        assertEquals("20009", call(l -> cert.deleteCert(AppContext.appKey, AppContext.appCode, l)).getResultID());
    }

    @Test
    public void startFailures() throws Exception {
        started();
        Application app = RuntimeEnvironment.getApplication();
        // An empty server address gives 10002.
        assertEquals("10002", call(l -> TalreNia.initiSDk(app, "", "20000", "20012", l)).getResultID());
        // This LocalServer answers requests but is not a YunDun server, so start-up reports 10005
        // with the server-error text.
        LocalServer notYunDun = new LocalServer(null, 0, true);
        Result r = call(l -> TalreNia.initiSDk(app, notYunDun.address(), "20000", "20012", l));
        assertEquals("10005 内部错误！服务器异常", r.getResultID() + " " + r.getResultDesc());
        notYunDun.stop();
        // A YunDun server holding an empty infosec address gives 20012; once it is stopped, the
        // same address gives 10005 with the network text.
        YunDun noInfosec = new YunDun("");
        assertEquals("20012", call(l -> TalreNia.initiSDk(app, noInfosec.address(), "20000", "20012", l)).getResultID());
        noInfosec.stop();
        r = call(l -> TalreNia.initiSDk(app, noInfosec.address(), "20000", "20012", l));
        assertEquals("10005 内部错误！请检查网络", r.getResultID() + " " + r.getResultDesc());
        // the SDK stays pointed at the server that is gone
        r = call(l -> new HunancaCert().requestDoubleCert(AppContext.appKey, AppContext.appCode,
                "430102199001011234", "李雷", "13800138000", "123456", l));
        assertEquals("20008 证书下载失败！请检查网络", r.getResultID() + " " + r.getResultDesc());
        // An empty appKey is rejected with 10002, and no certificate exists afterwards.
        assertEquals("10002", call(l -> new HunancaCert().requestDoubleCert("", AppContext.appCode,
                "430102199001011234", "李雷", "13800138000", "123456", l)).getResultID());
        assertFalse(new HunancaCert().checkCertExist());
    }

    @Test
    public void hunancaAppInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        // Detection depends only on the package manager: registering a PackageInfo with that
        // package name through the shadow turns the check from false to true.
        assertFalse(TalreNia.isHunancaAPPInstalled(app));
        PackageInfo info = new PackageInfo();
        info.packageName = "yundun.hunca.com.cn.yundun";
        shadowOf(app.getPackageManager()).installPackage(info);
        assertTrue(TalreNia.isHunancaAPPInstalled(app));
    }
}
