package com.iflytek.fsp.shield.android.sdk.http;

import java.util.List;

/** The outcome of BaseApp.asyncMultiInvokes: per request, in order, its ApiResponse or Exception. */
public interface MultiApiCallback {
    void onResponses(List<Object> responses);
}
