/*
 * Base of the page's plugins: it gives each plugin its engine and the container's activity. It
 * offers empty hooks to override; HydraContainerLifecycleCallbacks calls the pause, resume and
 * configuration ones. Its helpers send activity starts and permission requests through
 * HydraProxyActivity. Results go back to the page through HydraEngine.execJs.
 */
package com.iflytek.hydra.framework;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;

/**
 * The base of the plugins a page calls: each public method taking a JsMessage is an action.
 */
public abstract class HydraPlugin {
    protected HydraEngine mEngine;
    /** The container's activity. */
    protected Context mContext;

    public HydraPlugin(HydraEngine engine) {
        mEngine = engine;
        // Read once at construction, so the context is whatever activity the container has when
        // the plugin is made.
        mContext = engine.getWebViewContainer().getActivity();
    }

    public void onPageChanged(String url) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onContainerPaused() {
    }

    public void onContainerResumed() {
    }

    public void onContainerConfigurationChanged(Configuration newConfig) {
    }

    /** Starts the intent through HydraProxyActivity; its result comes to onActivityResult. */
    protected void startActivityForResult(Intent intent, int requestCode) {
        Intent proxy = new Intent(mContext, HydraProxyActivity.class);
        proxy.setAction(HydraProxyActivity.ACTION_ACTIVITY_RESULT);
        proxy.putExtra(HydraProxyActivity.EXTRA_INTENT, intent);
        proxy.putExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, requestCode);
        // A plain startActivity on the activity context; the request code travels as an extra, and
        // the proxy makes the real request.
        mContext.startActivity(proxy);
    }

    /** Asks through HydraProxyActivity; the answer comes to onRequestPermissionsResult. */
    protected void requestPermissions(int requestCode, String[] permissions) {
        Intent proxy = new Intent(mContext, HydraProxyActivity.class);
        proxy.setAction(HydraProxyActivity.ACTION_PERMISSION_RESULT);
        proxy.putExtra(HydraProxyActivity.EXTRA_PERMISSIONS, permissions);
        proxy.putExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, requestCode);
        // The permissions and code go to the proxy as extras; the answer arrives through
        // onRequestPermissionsResult.
        mContext.startActivity(proxy);
    }

    protected void sendResult(JsMessage message, JsResult result) {
        // Passes this plugin along with the message, so the engine knows which plugin is
        // answering.
        mEngine.execJs(this, message, result);
    }

    protected void sendResult(JsMessage message, int code, String msg) {
        sendResult(message, new JsResult(code, msg, 0));
    }

    protected void sendError(JsMessage message, int code, Object... args) {
        // JsResult.error builds the result's text from the context, the code and the args.
        sendResult(message, JsResult.error(mContext, code, args));
    }
}
