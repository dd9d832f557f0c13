/*
 * Supplies the Sonic SDK's runtime with Tencent X5 WebResourceResponse objects, so responses Sonic
 * builds come back in the X5 WebView's response type.
 */
package com.iflytek.hydra.framework.sonic;

import android.content.Context;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.sonic.sdk.SonicRuntime;

import java.io.InputStream;
import java.util.Map;

/**
 * The engine's Sonic runtime. Responses are X5 ones, which HydraX5WebViewClient serves to both
 * WebViews.
 */
public class SonicRuntimeImpl extends SonicRuntime {

    public SonicRuntimeImpl(Context context) {
        super(context);
    }

    @Override
    public Object createWebResourceResponse(String mimeType, String encoding, InputStream data, Map<String, String> headers) {
        WebResourceResponse response = new WebResourceResponse(mimeType, encoding, data);
        // Headers are set after construction because the three-argument constructor takes none.
        response.setResponseHeaders(headers);
        return response;
    }
}
