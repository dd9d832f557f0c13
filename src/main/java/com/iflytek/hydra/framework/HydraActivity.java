package com.iflytek.hydra.framework;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The web container: hosts a HydraEngine for the page its intent names (EXTRA_URL, and
 * EXTRA_CONFIG for a HydraConfig), with the engine's WebView filling a FrameLayout. Keys the page
 * bound go to the page; the engine is destroyed with the activity.
 */
public class HydraActivity extends Activity implements HydraContainer {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_CONFIG = "config";

    protected HydraEngine mEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        setContentView(layout);
        mEngine = new HydraEngine(this, getUrl(), getConfig());
        layout.addView((View) mEngine.getWebView(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The page to open. */
    protected String getUrl() {
        return getIntent().getStringExtra(EXTRA_URL);
    }

    /** The engine's configuration; null for the default one. */
    protected HydraConfig getConfig() {
        return getIntent().getParcelableExtra(EXTRA_CONFIG);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /** Registers a plugin of the host under its class's simple name; call it after onCreate. */
    public void registerPlugin(Class<? extends HydraPlugin> pluginClass) {
        mEngine.getPluginManager().registerPlugin(pluginClass);
    }

    /** Registers a plugin of the host under a service name of its own. */
    public void registerPlugin(String service, Class<? extends HydraPlugin> pluginClass) {
        mEngine.getPluginManager().registerPlugin(service, pluginClass);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && mEngine.getJsBridge().sendKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        mEngine.onDestroy();
        super.onDestroy();
    }
}
