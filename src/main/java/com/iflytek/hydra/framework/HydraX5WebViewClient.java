/*
 * Wraps a caller-supplied X5 WebViewClient and forwards each overridden callback to it first,
 * adding engine behaviour only where that client does not act. For navigation, URLs the wrapped
 * client does not take are checked for dial, SMS/MMS and "iflyapp" schemes and dispatched to
 * intents or the engine. For resource requests, a versioned hydra/croods script is replaced with
 * the bundled asset when injection is enabled, cross URLs mapped by UriUtil are opened locally,
 * and otherwise the Sonic session, if any, may answer. Page start is reported to the engine and
 * page finish to the Sonic session client; that session is read from the engine at construction
 * and can be swapped through setSonicSession.
 */
package com.iflytek.hydra.framework;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.iflytek.hydra.framework.utils.UriUtil;
import com.iflytek.logger.UnicLog;
import com.tencent.smtt.export.external.interfaces.ClientCertRequest;
import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.sonic.sdk.SonicSession;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HydraEngine的WebViewClient代理，包含Hydra引擎的扩展能力
 */
public class HydraX5WebViewClient extends WebViewClient {

    private static final String TAG = "HydraX5WebViewClient";

    private HydraEngine mEngine;
    /**
     * Never null after construction: a plain WebViewClient is substituted for null, so every
     * forwarding call can use it without a check.
     */
    private WebViewClient mWebViewClient;
    /**
     * May be null; onPageFinished and interceptRequest check it before use.
     */
    private SonicSession mSonicSession;

    /**
     * engine must be non-null, since its Sonic session is read immediately.
     */
    public HydraX5WebViewClient(WebViewClient webViewClient, HydraEngine engine) {
        if (webViewClient == null) {
            mWebViewClient = new WebViewClient();
        } else {
            mWebViewClient = webViewClient;
        }

        mEngine = engine;
        mSonicSession = engine.getSonicSession();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A true answer from the wrapped client means it handled the URL, so the special-scheme
        // handling is skipped; a false from handleSpecialUrl lets the WebView load ordinary URLs
        // itself.
        if (!mWebViewClient.shouldOverrideUrlLoading(view, url)) {
            try {
                return handleSpecialUrl(url);
            } catch (ActivityNotFoundException e) {
                HydraLog.w("No app opens " + url);
                return true;
            }
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        HydraLog.d("Page started with url: " + url + ", webview: " + view);
        mWebViewClient.onPageStarted(view, url, favicon);
        // The engine is told after the wrapped client so any state that client sets is already in
        // place.
        mEngine.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "Page finished with url: " + url + ", webview: " + view);
        super.onPageFinished(view, url);
        mWebViewClient.onPageFinished(view, url);
        // Lets the Sonic session client know the page is done, for the session's own bookkeeping.
        if (mSonicSession != null) {
            mSonicSession.getSessionClient().pageFinish(url);
        }
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        mWebViewClient.onLoadResource(webView, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        WebResourceResponse response = mWebViewClient.shouldInterceptRequest(webView, url);
        if (response != null) {
            return response;
        }
        return interceptRequest(webView, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        WebResourceResponse response = mWebViewClient.shouldInterceptRequest(webView, webResourceRequest);
        if (response != null) {
            return response;
        }
        // The request is reduced to its URL so both overloads share interceptRequest, which also
        // offers the URL to the wrapped client's string overload.
        String url = webResourceRequest.getUrl().toString();
        return interceptRequest(webView, url);
    }

    @Override
    public void onTooManyRedirects(WebView webView, Message cancelMsg, Message continueMsg) {
        mWebViewClient.onTooManyRedirects(webView, cancelMsg, continueMsg);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        mWebViewClient.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        mWebViewClient.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
    }

    @Override
    public void onFormResubmission(WebView webView, Message dontResend, Message resend) {
        mWebViewClient.onFormResubmission(webView, dontResend, resend);
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        mWebViewClient.doUpdateVisitedHistory(webView, url, isReload);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        mWebViewClient.onReceivedSslError(webView, sslErrorHandler, sslError);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedClientCertRequest(WebView webView, ClientCertRequest clientCertRequest) {
        mWebViewClient.onReceivedClientCertRequest(webView, clientCertRequest);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
        mWebViewClient.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent keyEvent) {
        return mWebViewClient.shouldOverrideKeyEvent(webView, keyEvent);
    }

    @Override
    public void onUnhandledKeyEvent(WebView webView, KeyEvent keyEvent) {
        mWebViewClient.onUnhandledKeyEvent(webView, keyEvent);
    }

    @Override
    public void onScaleChanged(WebView webView, float oldScale, float newScale) {
        mWebViewClient.onScaleChanged(webView, oldScale, newScale);
    }

    @Override
    public void onReceivedLoginRequest(WebView webView, String realm, String account, String args) {
        mWebViewClient.onReceivedLoginRequest(webView, realm, account, args);
    }

    public void setSonicSession(SonicSession sonicSession) {
        mSonicSession = sonicSession;
    }

    /**
     * Tries four sources in order and stops at the first that answers: the wrapped client, the
     * bundled script asset, a local file for a mapped cross URL, then the Sonic session; null
     * makes the WebView fetch normally.
     */
    private WebResourceResponse interceptRequest(WebView webView, String url) {
        WebResourceResponse resourceResponse = mWebViewClient.shouldInterceptRequest(webView, url);
        if (resourceResponse != null) {
            return resourceResponse;
        }

        String version = getJsVersion(url);
        String interceptUrl;
        // Both hydra and croods script URLs are answered with the same bundled asset, and the
        // parsed version is recorded on the engine.
        if (!TextUtils.isEmpty(version) && mEngine.getConfig().isEnableJsInject()) {
            //new version, inject js
            interceptUrl = "file:///android_asset/js/hydra.min.js";
            mEngine.setJsVersion(version);
        } else {
            // When fromCrossURL gives back the same string, no local file is opened below.
            interceptUrl = UriUtil.fromCrossURL(url);
        }

        if (!url.equals(interceptUrl)) {
            try {
                // The activity is used to open the asset or file; the MIME type comes from the
                // opened result while the charset is fixed to UTF-8.
                UriUtil.OpenForReadResult result = UriUtil.openForRead(mEngine.getWebViewContainer().getActivity(), interceptUrl);
                return new WebResourceResponse(result.mimeType, "UTF-8", result.inputStream);
            } catch (IOException e) {
                // Don't log for cases where it is a file not found on disk.
                if (!(e instanceof FileNotFoundException)) {
                    UnicLog.e(TAG, "Error occurred while loading a file (returning a 404).", e);
                }
                // A non-null response with no stream answers the request, so the WebView does not
                // fall back to the network for this URL.
                return new WebResourceResponse("text/plain", "UTF-8", null);
            }
        }

        if (mSonicSession != null) {
            return (WebResourceResponse) mSonicSession.onClientRequestResource(url);
        }
        return null;
    }

    /**
     * Prefix checks are case-sensitive; "tel:" opens the dialer with the number filled in rather
     * than placing a call, and the four messaging prefixes use ACTION_SENDTO so a messaging app
     * opens for that recipient.
     */
    private boolean handleSpecialUrl(String url) {
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            mEngine.getWebViewContainer().getActivity().startActivity(intent);
            return true;
        } else if (url.startsWith("sms:") || url.startsWith("smsto:")
            || url.startsWith("mms:") || url.startsWith("mmsto:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            mEngine.getWebViewContainer().getActivity().startActivity(intent);
            return true;
        } else if (url.startsWith("iflyapp")) {
            mEngine.openExternal(url);
            return true;
        }
        return false;
    }

    /**
     * 从url中解析js描述中解析版本号，如果不能解析则为null
     * 匹配并返回js文件中的版本号
     */
    private String getJsVersion (String url) {
        Pattern pattern = Pattern.compile("(hydra|croods)-(\\S*)(.js|.min.js)$");
        Matcher m = pattern.matcher(url);
        if (m.find()) {
            String jsDesc = m.group();
            Pattern version = Pattern.compile("([0-9]+\\.)+([0-9]+)");
            Matcher versionMatcher = version.matcher(jsDesc);
            if (versionMatcher.find()) {
                return versionMatcher.group();
            }
        }
        return null;
    }

}
