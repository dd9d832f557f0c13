/*
 * Forwards Sonic's page loads to the HydraWebView bound beforehand.
 */
package com.iflytek.hydra.framework.sonic;

import android.os.Bundle;

import com.iflytek.hydra.framework.HydraWebView;
import com.tencent.sonic.sdk.SonicSessionClient;

public class SonicSessionClientImpl extends SonicSessionClient {
    private HydraWebView mWebView;

    public void bindWebView(HydraWebView webView) {
        mWebView = webView;
    }

    @Override
    public void loadUrl(String url, Bundle extraData) {
        // bindWebView must be called before Sonic loads anything, or mWebView is null here, and
        // extraData is not used.
        mWebView.loadUrl(url);
    }
}
