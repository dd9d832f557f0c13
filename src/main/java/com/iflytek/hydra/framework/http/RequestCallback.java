package com.iflytek.hydra.framework.http;

/**
 * The answer of a RequestManager request, on the main thread: the body, or the error.
 */
public interface RequestCallback {
    void onSuccess(String response);

    void onFail(String errMsg);
}
