/*
 * The calls an engine makes on its WebView, system or X5, so engine code works with either kind
 * the same way.
 */
package com.iflytek.hydra.framework;

/**
 * The WebView an engine drives, system or X5.
 */
public interface HydraWebView {
    void setEngineAndClient(HydraEngine engine);

    void addJavascriptInterface(Object object, String name);

    boolean post(Runnable action);

    boolean postDelayed(Runnable action, long delayMillis);

    void loadUrl(String url);

    void evaluateJavascript(String script);

    void destroy();

    boolean canGoBack();

    void goBack();
}
