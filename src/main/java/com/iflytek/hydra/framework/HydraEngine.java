/*
 * Sets up one web page container: it picks the web view class, attaches the JavaScript bridge, can
 * serve the page through a Sonic session, and owns a background handler thread for plugin work.
 * The constructor does all setup in a fixed order and ends by loading the URL, so a new engine is
 * already loading its page. Results from HydraProxyActivity arrive as local broadcasts and go to
 * each plugin the PluginManager reports as running. onDestroy undoes each registration the
 * constructor made, and it has to be called when the container goes away, or the receiver,
 * callbacks and thread stay alive.
 */
package com.iflytek.hydra.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.deeplink.PluginDeepLink;
import com.iflytek.hydra.framework.sonic.SonicRuntimeImpl;
import com.iflytek.hydra.framework.sonic.SonicSessionClientImpl;
import com.tencent.sonic.sdk.SonicConfig;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSession;
import com.tencent.sonic.sdk.SonicSessionConfig;

public class HydraEngine {
    private JsBridge mJsBridge;
    private PluginManager mPluginManager;
    private HydraConfig mConfig;
    private HydraWebView mWebView;
    private Handler mHandler;
    private HydraContainer mWebViewContainer;
    private SonicSession mSonicSession;
    private SonicSessionClientImpl mSonicSessionClientImpl;
    private ProxyEventReceiver mProxyEventReceiver;
    private HydraContainerLifecycleCallbacks mContainerLifecycleCallbacks;
    private String mJsVersion;

    public SonicSession getSonicSession() {
        return mSonicSession;
    }

    HydraEngine(HydraContainer container, String url, HydraConfig config) {
        mWebViewContainer = container;
        // A null config is replaced by the defaults, so getConfig never returns null.
        mConfig = config == null ? HydraConfig.getDefaultConfig() : config;

        // Sonic only creates a session here, before the web view exists; the view is bound to it
        // later, in onWebViewReady.
        if (mConfig.isEnableSonic()) {
            initSonic(mWebViewContainer.getActivity(), url);
        }
        // This looper thread backs submit and cancel and runs until onDestroy quits it.
        HandlerThread thread = new HandlerThread("HydraThread");
        thread.start();
        mHandler = new Handler(thread.getLooper());

        mProxyEventReceiver = new  ProxyEventReceiver();
        IntentFilter proxyFilter = new IntentFilter();
        proxyFilter.addAction(HydraProxyActivity.ACTION_ACTIVITY_RESULT);
        proxyFilter.addAction(HydraProxyActivity.ACTION_PERMISSION_RESULT);
        // Registered on the container activity's LocalBroadcastManager; onDestroy unregisters it
        // through the same activity.
        LocalBroadcastManager.getInstance(mWebViewContainer.getActivity()).registerReceiver(mProxyEventReceiver, proxyFilter);

        mPluginManager = new PluginManager(HydraEngine.this);

        if (mConfig.isEnableX5()) {
            mWebView = new HydraX5WebView(mWebViewContainer.getActivity());
        } else {
            mWebView = new HydraSystemWebView(mWebViewContainer.getActivity());
        }
        // The view gets this engine before the JS interface is added, and both happen before
        // onWebViewReady loads anything.
        mWebView.setEngineAndClient(HydraEngine.this);


        mJsBridge = new JsBridge(HydraEngine.this);
        exposeJsInterface(mWebView, mJsBridge);

        mContainerLifecycleCallbacks = new HydraContainerLifecycleCallbacks(HydraEngine.this);
        // Activity containers use application-wide activity callbacks and support fragments use
        // their fragment manager (not recursive); a container that is neither gets only the
        // component callbacks registered below.
        if (mWebViewContainer instanceof Activity) {
            mWebViewContainer.getActivity().getApplication().registerActivityLifecycleCallbacks(mContainerLifecycleCallbacks);
        } else if (mWebViewContainer instanceof  Fragment) {
            ((Fragment) mWebViewContainer).getFragmentManager()
                    .registerFragmentLifecycleCallbacks(mContainerLifecycleCallbacks, false);
        }

        mWebViewContainer.getActivity().getApplication().registerComponentCallbacks(mContainerLifecycleCallbacks);
        // Kept last because loading needs the web view, the bridge and the Sonic client to exist
        // already.
        onWebViewReady(url);
    }

    private void exposeJsInterface(HydraWebView webview, JsBridge jsBridge) {
        // Below KitKat no interface is added, so pages there can reach the bridge only by other
        // routes, such as the JS prompt hook in HydraSystemWebChromeClient, which also calls
        // handleJsMessage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            HydraLog.d("Disabled addJavascriptInterface() bridge since Android version is old or unsafe");
            return;
        }
        // Registered under the name croodsBridge; its exec method forwards to the same JsBridge
        // used by handleJsMessage.
        webview.addJavascriptInterface(new CroodsBridge(jsBridge), "croodsBridge");
    }

    private void releaseSonic() {
        // The field is set to null after destroy, so a second call does nothing.
        if (mSonicSession != null) {
            mSonicSession.destroy();
            mSonicSession = null;
        }
    }

    public HydraWebView getWebView() {
        return mWebView;
    }

    HydraConfig getConfig() {
        return mConfig;
    }

    String getJsVersion() {
        return mJsVersion;
    }

    void setJsVersion(String version) {
        mJsVersion = version;
    }

    private void onWebViewReady(String url) {
        HydraLog.d("WebView init finished, with url: " + url);
        if (isWebUrl(url) && mSonicSession != null) {
            mSonicSessionClientImpl.bindWebView(mWebView);
            mSonicSessionClientImpl.clientReady();
        } else {
            loadUrl(url);
        }
    }

    public void loadUrl(final String url) {
        // Null or empty URLs are ignored without any error.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The load is queued through the view's post instead of running in the caller's thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void evaluateJs(final String js) {
        // Queued through post like loadUrl, so the script has not run yet when this method
        // returns.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(js);
            }
        });
    }

    boolean handleJsMessage(String message) {
        return mJsBridge.handleJsMessage(message);
    }

    void execJs(HydraPlugin plugin, JsMessage message, JsResult result) {
        mJsBridge.execJs(plugin, message, result);
    }

    private void initSonic(Context context, String url) {
        // The Sonic engine is one instance per process: it is created once, with the application
        // context, and later engines reuse it.
        if (!SonicEngine.isGetInstanceAllowed()) {
            SonicEngine.createInstance(new SonicRuntimeImpl(context.getApplicationContext()), new SonicConfig.Builder().build());
        }

        SonicSessionConfig.Builder builder = new SonicSessionConfig.Builder();
        builder.setSupportLocalServer(true);
        builder.setSupportCacheControl(true);

        // Sessions are created only for http(s) URLs. When createSession returns null,
        // mSonicSessionClientImpl stays null as well, and onWebViewReady avoids it by checking
        // mSonicSession.
        if (isWebUrl(url)) {
            mSonicSession = SonicEngine.getInstance().createSession(url, builder.build());
            if (null != mSonicSession) {
                mSonicSession.bindClient(mSonicSessionClientImpl = new SonicSessionClientImpl());
            }
        }

    }

    private boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http") || url.startsWith("https"));

    }

    /**
     * 获取插件管理器实例
     *
     * @return 返回插件管理器
     */
    PluginManager getPluginManager() {
        return mPluginManager;
    }

    public void submit(Runnable runnable) {
        // The runnable runs on the HydraThread looper, not the UI thread; once onDestroy has quit
        // the looper, new posts are not run.
        mHandler.post(runnable);
    }

    public void cancel(Runnable runnable) {
        // Removes only pending posts of this exact Runnable instance; a run that has already
        // started is not stopped.
        mHandler.removeCallbacks(runnable);
    }

    void onPageStarted(final String url) {
        if (mPluginManager ==  null) { return; }

        // Each running plugin hears about the new URL first, and only then does the manager drop
        // its running set, so the notice reaches the plugins that were running on the old page.
        for (HydraPlugin plugin : mPluginManager.getRunningPlugins()) {
            plugin.onPageChanged(url);
        }
        mPluginManager.removeRunningPlugins();
    }

    void openExternal(final String url) {
        if (mPluginManager ==  null) { return; }
        // The deep-link plugin is looked up by its simple class name; if nothing is registered
        // under that name, or the entry has another type, the URL is dropped.
        HydraPlugin plugin = mPluginManager.getPlugin(PluginDeepLink.class.getSimpleName());
        if (plugin instanceof PluginDeepLink) {
            ((PluginDeepLink) plugin).openExternal(url);
        }
    }

    public void sendEvent(HydraEvent event) {
        mJsBridge.sendEvent(event);
    }

    JsBridge getJsBridge() {
        return mJsBridge;
    }

    public HydraContainer getWebViewContainer() {
        return mWebViewContainer;
    }

    public void onDestroy() {
        // The receiver is removed first so that no late proxy result reaches plugins that are
        // being cleared; quitSafely then lets messages that are already due finish before the
        // thread stops.
        LocalBroadcastManager.getInstance(mWebViewContainer.getActivity()).unregisterReceiver(mProxyEventReceiver);
        releaseSonic();
        mWebView.destroy();
        mPluginManager.clearPlugins();
        if (mWebViewContainer instanceof Activity) {
            mWebViewContainer.getActivity().getApplication().unregisterActivityLifecycleCallbacks(mContainerLifecycleCallbacks);
        } else if (mWebViewContainer instanceof  Fragment) {
            ((Fragment) mWebViewContainer).getFragmentManager()
                    .unregisterFragmentLifecycleCallbacks(mContainerLifecycleCallbacks);
        }
        mWebViewContainer.getActivity().getApplication().unregisterComponentCallbacks(mContainerLifecycleCallbacks);
        mHandler.getLooper().quitSafely();
    }

    public class ProxyEventReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            HydraLog.d("Receive proxy event with intent: " + intent);
            if (mPluginManager == null) { return; }

            String action = intent.getAction();
            // Every running plugin gets every result, so each plugin has to match requestCode
            // itself; codes missing from the intent read as -1.
            if (HydraProxyActivity.ACTION_ACTIVITY_RESULT.equals(action)) {
                Intent data = intent.getParcelableExtra(HydraProxyActivity.EXTRA_INTENT);
                int requestCode = intent.getIntExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, -1);
                int resultCode = intent.getIntExtra(HydraProxyActivity.EXTRA_RESULT_CODE, -1);
                for (HydraPlugin plugin : mPluginManager.getRunningPlugins()) {
                    plugin.onActivityResult(requestCode, resultCode, data);
                }
            } else if (HydraProxyActivity.ACTION_PERMISSION_RESULT.equals(action)) {
                int requestCode = intent.getIntExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, -1);
                // Either array is null when its extra is absent, and it is passed on as it is.
                String[] permissions = intent.getStringArrayExtra(HydraProxyActivity.EXTRA_PERMISSIONS);
                int[] grantResults = intent.getIntArrayExtra(HydraProxyActivity.EXTRA_GRANT_RESULTS);
                for (HydraPlugin plugin : mPluginManager.getRunningPlugins()) {
                    plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
