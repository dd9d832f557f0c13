/*
 * Each system WebView event goes first to the wrapped client, then to a HydraX5WebViewClient built
 * on the same engine. That client gets a null view in every call, so its work can rest only on the
 * URL and the engine.
 */
package com.iflytek.hydra.framework;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The system WebView's client. The page start, the special URLs, the injected script, the cross
 * URLs and Sonic are the engine's HydraX5WebViewClient's work, which this one hands on to.
 */
public class HydraSystemWebViewClient extends WebViewClient {
    /**
     * Gets each event first; a plain WebViewClient when none is given.
     */
    private WebViewClient mWebViewClient;
    private HydraX5WebViewClient mHydraClient;

    public HydraSystemWebViewClient(WebViewClient webViewClient, HydraEngine engine) {
        mWebViewClient = webViewClient == null ? new WebViewClient() : webViewClient;
        mHydraClient = new HydraX5WebViewClient(null, engine);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Short-circuits: once the wrapped client claims the URL, the Hydra client never sees it.
        // A default WebViewClient returns false, so then the Hydra client decides.
        return mWebViewClient.shouldOverrideUrlLoading(view, url) || mHydraClient.shouldOverrideUrlLoading(null, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mWebViewClient.onPageStarted(view, url, favicon);
        // The Hydra client runs after the wrapped one, so its page-start work follows the wrapped
        // client's.
        mHydraClient.onPageStarted(null, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mWebViewClient.onPageFinished(view, url);
        mHydraClient.onPageFinished(null, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A response from the wrapped client wins. The default WebViewClient returns null, so
        // Hydra's interception runs.
        WebResourceResponse response = mWebViewClient.shouldInterceptRequest(view, url);
        if (response != null) {
            return response;
        }
        // The cast picks the X5 overload of shouldInterceptRequest for the null view.
        com.tencent.smtt.export.external.interfaces.WebResourceResponse hydra =
                mHydraClient.shouldInterceptRequest((com.tencent.smtt.sdk.WebView) null, url);
        // Only the X5 response's MIME type, encoding and data stream are copied into the system
        // response.
        return hydra == null ? null : new WebResourceResponse(hydra.getMimeType(), hydra.getEncoding(), hydra.getData());
    }
}
