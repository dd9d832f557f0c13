/*
 * Sends the page's prompt() calls to the engine, which decides whether each message is a bridge
 * call.
 */
package com.iflytek.hydra.framework;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * The X5 WebView's chrome client: the page's prompt("iflytek:...") messages go to the engine.
 */
public class HydraX5WebChromeClient extends WebChromeClient {
    private WebChromeClient mWebChromeClient;
    private HydraEngine mEngine;

    public HydraX5WebChromeClient(WebChromeClient webChromeClient, HydraEngine engine) {
        mWebChromeClient = webChromeClient == null ? new WebChromeClient() : webChromeClient;
        mEngine = engine;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        HydraLog.d("Js prompt with message: " + message + ", url: " + url + ", webview: " + view);
        // Messages the engine declines go to the wrapped client, a default WebChromeClient when
        // none was given.
        if (!mEngine.handleJsMessage(message)) {
            return mWebChromeClient.onJsPrompt(view, url, message, defaultValue, result);
        }
        // Confirming answers the prompt, so the page's prompt() returns without a dialog.
        // Returning true tells the WebView the prompt is handled.
        result.confirm();
        return true;
    }
}
