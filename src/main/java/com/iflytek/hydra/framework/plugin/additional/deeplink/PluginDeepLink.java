package com.iflytek.hydra.framework.plugin.additional.deeplink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;

/**
 * Opens the app an iflyapp link names: the link is handed to the system, which starts the app
 * that takes its scheme.
 */
public class PluginDeepLink extends HydraPlugin {

    public PluginDeepLink(HydraEngine engine) {
        super(engine);
    }

    public void openExternal(String url) {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            HydraLog.w("No app opens " + url);
        }
    }
}
