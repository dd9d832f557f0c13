/*
 * A system WebView that an engine drives through HydraWebView. setEngineAndClient turns on scripts
 * and DOM storage and installs the Hydra clients, so call it before loadUrl.
 */
package com.iflytek.hydra.framework;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class HydraSystemWebView extends WebView implements HydraWebView {

    public HydraSystemWebView(Context context) {
        super(context);
    }

    @Override
    public void setEngineAndClient(HydraEngine engine) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A null client here makes HydraSystemWebViewClient fall back to a plain WebViewClient.
        setWebViewClient(new HydraSystemWebViewClient(null, engine));
        setWebChromeClient(new HydraSystemWebChromeClient(null, engine));
    }

    @Override
    public void evaluateJavascript(String script) {
        // With a null callback, the script's result is dropped.
        evaluateJavascript(script, null);
    }
}
