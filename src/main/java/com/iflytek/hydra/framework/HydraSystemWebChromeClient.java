/*
 * Wraps a WebChromeClient given by the caller and forwards each overridden callback to it, adding
 * logging, full-screen custom-view handling and the routing of JS prompt messages into the
 * engine's bridge. On show it covers the decor view with a black holder tagged VIEW_TAG, hides the
 * status bar and forces landscape; on hide it undoes all three. The activity comes from the
 * engine's container at construction, so each instance belongs to that one activity.
 */
package com.iflytek.hydra.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class HydraSystemWebChromeClient extends WebChromeClient{
    private static final String VIEW_TAG = "CustomHydraView";

    /**
     * Never null after construction, because a default WebChromeClient is created when none is
     * given, so every override can forward without a check.
     */
    private WebChromeClient mWebChromeClient;
    private HydraEngine mEngine;
    /**
     * The orientation to restore on hide; first read at construction and read again on each show.
     */
    private int mActivityOrientation;
    private Activity mActivity;

    public HydraSystemWebChromeClient(WebChromeClient webChromeClient, HydraEngine engine) {
        mWebChromeClient = webChromeClient;
        if (mWebChromeClient == null) {
            mWebChromeClient = new WebChromeClient();
        } else {
            mWebChromeClient = webChromeClient;
        }

        mEngine = engine;
        // Needs the engine's container to return its activity already at construction time.
        mActivity = engine.getWebViewContainer().getActivity();
        mActivityOrientation = mActivity.getRequestedOrientation();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        mWebChromeClient.onProgressChanged(view, newProgress);
        HydraLog.d("Load progress changed, progress: " + newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        mWebChromeClient.onReceivedTitle(view, title);
        HydraLog.d("Receive title from html, title: " + title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        mWebChromeClient.onReceivedIcon(view, icon);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        mWebChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        mWebChromeClient.onShowCustomView(view, callback);
        // Casts the decor view to FrameLayout, which Android's decor view is; the holder is added
        // on top of the whole window content.
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        FrameLayout container = new FullscreenHolder(mActivity);
        // The tag is how onHideCustomView finds this holder again, since no field keeps it.
        container.setTag(VIEW_TAG);
        container.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        decor.addView(container);
        setStatusBarVisibility(false);
        // Saved just before the switch. For example, portrait (1) is stored, landscape (0) is
        // requested, and hide sets portrait again.
        mActivityOrientation = mActivity.getRequestedOrientation();
        if (mActivityOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // This variant only forwards; it adds no holder, status bar change or orientation change.
        mWebChromeClient.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onHideCustomView() {
        mWebChromeClient.onHideCustomView();
        // The status bar comes back before the holder is taken off the decor view.
        setStatusBarVisibility(true);

        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        // Found through VIEW_TAG, the tag that onShowCustomView put on the holder.
        FrameLayout holder = (FrameLayout) decor.findViewWithTag(VIEW_TAG);
        decor.removeView(holder);
        // Changes orientation only if it differs from the saved value, for example setting the
        // landscape forced by show back to portrait.
        if (mActivityOrientation != mActivity.getRequestedOrientation()) {
            mActivity.setRequestedOrientation(mActivityOrientation);
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return mWebChromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public void onRequestFocus(WebView view) {
        mWebChromeClient.onRequestFocus(view);
    }

    @Override
    public void onCloseWindow(WebView view) {
        mWebChromeClient.onCloseWindow(view);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        HydraLog.d("Js alert with message: " + message + ", url: " + url);
        return mWebChromeClient.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return mWebChromeClient.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        HydraLog.d("Js prompt with message: " + message + ", url: " + url + ", webview: " + view);
        // Pages can send bridge messages through prompt(). A message the engine accepts is
        // confirmed with no text and consumed by returning true, so no dialog appears; any other
        // message goes to the wrapped client, which may show a normal prompt.
        if (!mEngine.handleJsMessage(message)) {
            return mWebChromeClient.onJsPrompt(view, url, message, defaultValue, result);
        } else {
            result.confirm();
            return true;
        }
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return mWebChromeClient.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        mWebChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        mWebChromeClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        mWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        mWebChromeClient.onGeolocationPermissionsHidePrompt();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onPermissionRequest(PermissionRequest request) {
        mWebChromeClient.onPermissionRequest(request);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onPermissionRequestCanceled(PermissionRequest request) {
        mWebChromeClient.onPermissionRequestCanceled(request);
    }

    @Override
    public boolean onJsTimeout() {
        return mWebChromeClient.onJsTimeout();
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        mWebChromeClient.onConsoleMessage(message, lineNumber, sourceID);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return mWebChromeClient.onConsoleMessage(consoleMessage);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return mWebChromeClient.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return mWebChromeClient.getVideoLoadingProgressView();
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        mWebChromeClient.getVisitedHistory(callback);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return mWebChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    /**
     * 设置状态栏显示
     * @param show
     */
    private void setStatusBarVisibility(boolean show) {
        // setFlags with FLAG_FULLSCREEN as the mask changes only that bit: 0 clears it and shows
        // the status bar, FLAG_FULLSCREEN sets it and hides the bar.
        int flag = show ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mActivity.getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 全屏容器界面
     */
    private class FullscreenHolder extends FrameLayout {

        /**
         * A black background filling its parent hides the page behind the custom view.
         */
        public FullscreenHolder(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
            setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consumes every touch that reaches the holder, so touches do not fall through to the
            // page underneath.
            return true;
        }
    }
}
