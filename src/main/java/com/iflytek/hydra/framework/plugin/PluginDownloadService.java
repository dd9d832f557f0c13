package com.iflytek.hydra.framework.plugin;

/**
 * Fetches the package of an outside plugin. The app names no server for plugin packages, so a
 * download fails and says so.
 */
public class PluginDownloadService {
    private static final PluginDownloadService sService = new PluginDownloadService();

    public interface DownloadCallback {
        void onSuccess(String pluginPkgPath);

        void onFail(String errMsg);
    }

    public static PluginDownloadService getService() {
        return sService;
    }

    public void downloadPlugin(PluginInfo info, DownloadCallback callback) {
        callback.onFail("No server to download plugin " + info.pluginName + " (" + info.className + ") from");
    }
}
