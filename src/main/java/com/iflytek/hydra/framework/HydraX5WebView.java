/*
 * The X5 counterpart of HydraSystemWebView: an X5 WebView the engine drives through HydraWebView.
 * setEngineAndClient turns on scripts and DOM storage and installs both X5 Hydra clients.
 */
package com.iflytek.hydra.framework;

import android.content.Context;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

public class HydraX5WebView extends WebView implements HydraWebView {

    public HydraX5WebView(Context context) {
        super(context);
    }

    @Override
    public void setEngineAndClient(HydraEngine engine) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new HydraX5WebViewClient(null, engine));
        setWebChromeClient(new HydraX5WebChromeClient(null, engine));
    }

    @Override
    public void evaluateJavascript(String script) {
        // With a null callback, the script's result is dropped.
        evaluateJavascript(script, null);
    }
}
