package com.evnera.app.zsd.service;

import android.app.Application;

import cn.com.brivotia.mobile.android.result.Result;
import cn.com.talrenia.TalreNia;

import com.evnera.app.zsd.R;

/**
 * The application: starts the CA SDK against the YunDun server; NativeApi works only once that
 * has succeeded (sdkInitialized).
 */
public class AppContext extends Application {
    /** The YunDun server, host[:port]. Empty until the start or a test points it at a server. */
    public static String cpIden = "";
    public static boolean sdkInitialized;
    public static String resultId;
    /** This app's ids at the YunDun server (accessIden, projectIden). */
    public static String appKey;
    public static String appCode;

    @Override
    public void onCreate() {
        super.onCreate();
        appKey = getString(R.string.ca_app_key);
        appCode = getString(R.string.ca_app_code);
        sdkInitialized = false;
        TalreNia.initiSDk(this, cpIden, "20000", "20012", new Result.ResultListener() {
            @Override
            public void handleResult(Result result) {
                resultId = result.getResultID();
                sdkInitialized = "20000".equals(resultId);
            }
        });
    }
}
