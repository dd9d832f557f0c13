/*
 * Exposes a single JavaScript-callable method that hands each raw page message to the wrapped
 * JsBridge and returns its answer.
 */
package com.iflytek.hydra.framework;

import android.webkit.JavascriptInterface;

public class CroodsBridge {
    private JsBridge mJsBridge;

    CroodsBridge(JsBridge jsBridge) {
        mJsBridge = jsBridge;
    }

    @JavascriptInterface
    public boolean exec(String message) {
        return mJsBridge.handleJsMessage(message);
    }
}
