package com.iflytek.fsp.shield.android.sdk.http;

/**
 * What BaseApp.asyncInvoke reports: on success the response and its body converted to T (the type
 * argument the implementing class gives this interface).
 */
public interface ApiCallback<T> {
    void onSuccess(ApiResponse apiResponse, T result);

    void onFailed(ApiResponse apiResponse);

    void onHttpDone();

    void onException(Exception e);

    void onDownloadProgress(ApiProgress apiProgress);
}
