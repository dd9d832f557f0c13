/*
 * One object implements the activity, fragment and component callbacks, so a single instance can
 * serve a container of either kind. Each pause or resume event is compared by identity with the
 * engine's container. Only a match is passed on, to the plugins the plugin manager reports as
 * running at that moment. Configuration changes are passed on without that check. Created,
 * started, stopped, saved, destroyed and memory events are ignored.
 */
package com.iflytek.hydra.framework;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Tells the engine's running plugins when its container pauses, resumes or changes configuration.
 */
class HydraContainerLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks
        implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private HydraEngine mEngine;

    HydraContainerLifecycleCallbacks(HydraEngine engine) {
        mEngine = engine;
    }

    private boolean isContainer(Object o) {
        // An identity check works for both activity and fragment containers and filters out every
        // other activity or fragment that reports here.
        return o == mEngine.getWebViewContainer();
    }

    private void paused() {
        // The running list is read anew at each event, so a plugin started later still receives
        // the next pause or resume.
        for (HydraPlugin plugin : mEngine.getPluginManager().getRunningPlugins()) {
            plugin.onContainerPaused();
        }
    }

    private void resumed() {
        for (HydraPlugin plugin : mEngine.getPluginManager().getRunningPlugins()) {
            plugin.onContainerResumed();
        }
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        if (isContainer(f)) {
            resumed();
        }
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        if (isContainer(f)) {
            paused();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isContainer(activity)) {
            resumed();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isContainer(activity)) {
            paused();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // No container check: ComponentCallbacks2 gives no source object, so every running plugin
        // is told.
        for (HydraPlugin plugin : mEngine.getPluginManager().getRunningPlugins()) {
            plugin.onContainerConfigurationChanged(newConfig);
        }
    }

    /**
     * The remaining callbacks are empty; only pause, resume and configuration changes reach
     * plugins.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onLowMemory() {
    }
}
