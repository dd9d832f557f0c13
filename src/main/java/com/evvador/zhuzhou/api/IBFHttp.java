/*
 * Offers two network paths. post sends a plain form POST through a fresh OkHttp client and
 * forwards the raw OkHttp callbacks. gateWayPost adds image data to the JSON and sends it through
 * a shared HydraGatewayApp, forwarding the SDK callbacks. parseResponse turns a raw response body
 * into decrypted JSON text or a fixed error string.
 */
package com.evvador.zhuzhou.api;

import android.app.Activity;
import android.text.TextUtils;

import com.evvador.zhuzhou.listener.IBFGateWayRequestListener;
import com.evvador.zhuzhou.listener.IBFNetRequestListener;
import com.evvador.zhuzhou.utils.secure.SecureUtil;
import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiProgress;
import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class IBFHttp {

    /**
     * Created on the first getInstance call and reused afterwards; activities passed in later
     * calls are ignored.
     */
    private static IBFHttp instance;

    private HydraGatewayApp app;

    private IBFHttp(Activity activity) {
        app = new HydraGatewayApp();
        // Uses the application context, so the singleton does not hold on to the activity; gateway
        // setup errors propagate out of getInstance.
        app.init(activity.getApplicationContext(), activity.getPackageName());
    }

    public static IBFHttp getInstance(Activity activity) {
        if (null == instance) {
            instance = new IBFHttp(activity);
        }
        return instance;
    }

    public void post(String url, JSONObject data, String imgData, IBFNetRequestListener listener) {
        // A new client is built for each call, with a 60-second connect timeout; results arrive on
        // OkHttp's worker thread, not the main thread.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60000, TimeUnit.MILLISECONDS).build();
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("data", data.toString());
        // imgData is sent only when it is non-null and non-empty.
        if (!TextUtils.isEmpty(imgData)) {
            fb.add("imgData", imgData);
        }
        Request request = new Request.Builder().url(url).post(fb.build()).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                listener.onResponse(call, response);
            }
        });
    }

    public void gateWayPost(String api, JSONObject json, String imgData, IBFGateWayRequestListener ibfRequestListener) {
        try {
            // Mutates the caller's JSON; with a null imgData, org.json removes the key instead of
            // storing it.
            json.put("imgData", imgData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // onHttpDone and download progress are dropped, and the tag is always the fixed string
        // "unknown".
        app.request(api, json, new ApiCallback<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response, ApiResponse result) {
                ibfRequestListener.onSuccess(response, result);
            }

            @Override
            public void onFailed(ApiResponse response) {
                ibfRequestListener.onFailed(response);
            }

            @Override
            public void onHttpDone() {

            }

            @Override
            public void onException(Exception e) {
                ibfRequestListener.onException(e);
            }

            @Override
            public void onDownloadProgress(ApiProgress downloadProgress) {

            }
        }, "unknown");
    }


    /**
     * Reads the body once and decrypts it with SecureUtil.decrypt2. A null body, empty or
     * unreadable text, invalid JSON and a null decrypt result all return the same error string.
     */
    public String parseResponse(Response response) {
        ResponseBody body = response.body();
        if (body == null) {
            return "返回异常";
        }
        String text = "";
        try {
            text = body.string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(text)) {
            return "返回异常";
        }
        JSONObject json = null;
        try {
            json = new JSONObject(text);
            JSONObject plain = SecureUtil.decrypt2(json);
            if (plain != null) {
                return plain.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "返回异常";
    }
}
