package com.tencent.sonic.sdk;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for VasSonic (not served): what the host gives the engine. The host builds the
 * response objects its WebView takes.
 */
public abstract class SonicRuntime {
    protected final Context context;

    public SonicRuntime(Context context) {
        this.context = context;
    }

    public abstract Object createWebResourceResponse(String mimeType, String encoding, InputStream data,
            Map<String, String> headers);

    File getCacheDir() {
        return new File(context.getCacheDir(), "sonic");
    }
}
