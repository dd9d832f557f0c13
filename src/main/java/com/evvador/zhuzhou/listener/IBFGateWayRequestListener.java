package com.evvador.zhuzhou.listener;

import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;

/**
 * The outcome of IBFHttp.gateWayPost, on the main thread: on success the gateway's response and
 * its body read as an ApiResponse (null when it is not one).
 */
public interface IBFGateWayRequestListener {
    void onSuccess(ApiResponse response, ApiResponse result);

    void onFailed(ApiResponse response);

    void onException(Exception e);
}
