package com.iflytek.fsp.shield.android.sdk.http;

/** What ApiClient reports about one request, on the main thread. */
public interface ICallback {
    void onSuccess(ApiResponse apiResponse);

    void onFailed(ApiResponse apiResponse);

    void onHttpDone();

    void onException(Exception e);

    void onDownloadProgress(ApiProgress apiProgress);
}
