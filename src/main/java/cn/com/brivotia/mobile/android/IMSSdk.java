/*
 * Holds process-wide SDK settings in static fields and loads three native libraries when the class
 * is first initialized. initialization stores the context, host, app name and certificate string,
 * picks the protocol, creates a single-thread executor and returns the result of native setup.
 * Until initialization runs, these fields stay null, apart from the preset values.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Base64;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Keep
public class IMSSdk {

    static {
        // A library that fails to load throws UnsatisfiedLinkError, which stops the libraries
        // after it from loading and makes the class unusable.
        System.loadLibrary("cryptoGM");
        System.loadLibrary("InfosecMSSL");
        System.loadLibrary("InfosecSMT");
    }

    public static String HOST;
    public static String PROTOCOL;
    public static String HTTPS_CERT;
    public static String APP_NAME;
    public static String RESULT_CODE = "000000";
    public static Context mContext;
    /**
     * Decoded once, when the class loads. An invalid Base64 string here would fail class
     * initialization.
     */
    public static final byte[] publicKeyBytes = Base64.decode("nMhjYvkZB6yYEtb1TeKw78v0AVI3QiZxr2YeH+iN4T3CqHYIKQq4F2A/qTZAFK9vJ1MPfVL6Kjmmy9jGtUytyw==", Base64.DEFAULT);
    public static ExecutorService mExecutorService;
    public static int mSealerSize = 200;// 印章的大小
    public static int mPDFSize = 20480;// PDF文件的大小

    /**
     *  初始化
     *  @param context       Context
     *  @param host          应用服务器的网址
     *  @param schema        应用名称
     *  @param httpsLicense  只有https的请求方式才需要这个参数
     *  @return boolean      返回true表示初始化成功，false失败
     */
    public static boolean initialization(Context context, String host, String schema, String httpsLicense) {
        mContext = context;
        HOST = host;
        APP_NAME = schema;
        HTTPS_CERT = httpsLicense;
        // A null or empty license selects http. Any non-empty value, even a blank space, selects
        // https.
        if (TextUtils.isEmpty(httpsLicense)) {
            PROTOCOL = "http";
        } else {
            PROTOCOL = "https";
        }
        // With a single worker thread, submitted tasks run one at a time in the order they were
        // submitted.
        mExecutorService = Executors.newSingleThreadExecutor();
        return initializationNative(mContext);
    }

    /**
     *  判断手机是否安装了Infosec APP
     *
     * @param context Context
     * @return true 已安装、false 未安装
     */
    public static boolean isInfosecAPPInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for (PackageInfo pi : pinfo) {
            // This is a substring match, so any installed package whose name contains this text
            // makes the method return true.
            if (pi.packageName.contains("cn.com.brivotia.mobilecert")) {
                return true;
            }
        }
        return false;
    }

    @Keep
    private native static boolean initializationNative(Context context);
}
