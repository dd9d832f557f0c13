/*
 * Starts the SDK by storing the caller's host in CA_HOST and requesting the service address from
 * it, passing the reply to ResponseHelper, which reports through the caller's listener; it also
 * checks for an installed companion app.
 */
package cn.com.talrenia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.http.HttpCallback;
import cn.com.brivotia.http.ResponseError;
import cn.com.brivotia.http.impl.HttpManagerFactory;
import cn.com.brivotia.http.impl.HttpRequest;
import cn.com.brivotia.http.HttpManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TalreNia {
    // 接口地址
    protected static String CA_HOST = null;
    // sdk初始化接口
    public static void initiSDk(Context context, String cpIden, String codeSdkReady, final String codeInitFail, @NonNull final Result.ResultListener listener){
        // A null or empty host returns code 10002 at once, before CA_HOST or the network is
        // touched.
        if (TextUtils.isEmpty(cpIden)){
            listener.handleResult(new Result(SdkConstants.codeParamEmpty,SdkConstants.messageParamEmpty));
            return;
        }
        CA_HOST = cpIden;
        HttpManager httpManager = HttpManagerFactory.create(context);
        String url = SdkConstants.schemePrefix + cpIden + SdkConstants.pathGetServiceIp;
        HttpRequest httpRequest = new HttpRequest(HttpRequest.POST, url, new HttpCallback.SuccessCallback<String>() {
            @Override
            public void onSuccess(String response) {
                ResponseHelper.handleSuccess(response, context, codeSdkReady, codeInitFail, listener);
            }
        }, new HttpCallback.FailureCallback() {
            @Override
            public void onFailure(ResponseError error) {
                String message = ResponseHelper.handleError(error);
                listener.handleResult(new Result(SdkConstants.codeInternalError, SdkConstants.messageInternalError + message));
            }
        }) {
            // 请求参数
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(SdkConstants.keyIpIden, SdkConstants.keyXaIpName);
                return params;
            }

        };
        httpRequest.setMethod(SdkConstants.methodGet);
        httpManager.execute(httpRequest);
    }

    // 判断是否已安装对应的APP
    public static boolean isHunancaAPPInstalled(Context context) {
        for (PackageInfo packageInfo: context.getPackageManager().getInstalledPackages(0)) {
            // Substring match, so any package name containing the text counts; returns at the
            // first hit.
            if (packageInfo.packageName.contains("yundun.hunca.com.cn.yundun")) {
                return true;
            }
        }

        return false;
    }
}
