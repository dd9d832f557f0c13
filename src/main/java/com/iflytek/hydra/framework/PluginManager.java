/*
 * Resolves service names to plugin instances for a HydraEngine. Plugins are registered either as
 * class names, loaded lazily with Class.forName, or as already loaded classes. getPlugin searches
 * in a fixed order: plugins bound to in-flight messages, then stored instances, then the name
 * table, then the class table. New instances are built through a constructor that takes the
 * engine. Construction registers the built-in table and then, when writing to external storage is
 * not granted, starts a StoragePermsPlugin as a running plugin that removeRunningPlugins keeps.
 */
package com.iflytek.hydra.framework;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.plugin.BasePlugin;
import com.iflytek.hydra.framework.plugin.PluginDownloadService;
import com.iflytek.hydra.framework.plugin.PluginInfo;
import com.iflytek.hydra.framework.plugin.additional.audio.AudioPlugin;
import com.iflytek.hydra.framework.plugin.additional.contacts.ContactsPlugin;
import com.iflytek.hydra.framework.plugin.additional.deeplink.PluginDeepLink;
import com.iflytek.hydra.framework.plugin.additional.file.FilePlugin;
import com.iflytek.hydra.framework.plugin.additional.geo.GeoPlugin;
import com.iflytek.hydra.framework.plugin.additional.image.ImagePlugin;
import com.iflytek.hydra.framework.plugin.additional.perms.storage.StoragePermsPlugin;
import com.iflytek.hydra.framework.plugin.additional.prefer.StoragePlugin;
import com.iflytek.hydra.framework.plugin.additional.upload.UploadPlugin;
import com.iflytek.hydra.framework.plugin.additional.video.SystemVideoPlugin;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginManager {
    /**
     * Maps a service name to a fully qualified class name, resolved only when getPlugin reaches
     * this table; registerPlugin(String, String) stores here without any type check.
     */
    private Map<String, String> sPluginNames = new HashMap<>();
    /**
     * Maps a service name to a loaded class; every entry has passed the HydraPlugin subtype check
     * in registerPluginClassAndCheck.
     */
    private Map<String, Class> sPluginClasses = new HashMap<>();
    /**
     * key: service
     */
    private Map<String, HydraPlugin> mPlugins = new HashMap<>();
    /**
     * key: JsMessage
     */
    private Map<JsMessage, HydraPlugin> mRunningPlugins = new ConcurrentHashMap<>();

    private HydraEngine mEngine;
    /**
     * The engine container's activity; installExternalPlugin uses it for the app data directory
     * and the parent class loader.
     */
    private Context mContext;

    /**
     * Throws IllegalArgumentException for a null engine. registerInternalPlugins must run before
     * requestStoragePermission, because the latter looks StoragePermsPlugin up in sPluginClasses
     * and would otherwise find no class and only log a warning.
     */
    PluginManager(HydraEngine engine) {
        if (engine == null) {
            throw new IllegalArgumentException("engine is null");
        }

        this.mEngine = engine;
        mContext = engine.getWebViewContainer().getActivity();

        registerInternalPlugins();
        requestStoragePermission(engine);
    }

    private void registerInternalPlugins() {
        registerPlugin(BasePlugin.class);
        registerPlugin(PluginDeepLink.class);
        registerPlugin(ImagePlugin.class);
        registerPlugin(AudioPlugin.class);
        registerPlugin(ContactsPlugin.class);
        registerPlugin(StoragePermsPlugin.class);
        registerPlugin(StoragePlugin.class);
        registerPlugin(UploadPlugin.class);
        registerPlugin(FilePlugin.class);
        // VideoPlugin is registered in both tables. getPlugin checks sPluginNames first, so the
        // external video class wins when Class.forName finds it, and SystemVideoPlugin is used
        // when that throws ClassNotFoundException. GeoPlugin below works the same way, its class
        // entry keyed by its simple name.
        registerPlugin("VideoPlugin", SystemVideoPlugin.class);

        registerPlugin("VideoPlugin", "com.iflytek.plugin.video.VideoPlugin");
        registerPlugin(GeoPlugin.class);
        registerPlugin("GeoPlugin", "com.iflytek.plugin.geo.GeoPlugin");
        registerPlugin("QRCodePlugin", "com.iflytek.plugin.qrcode.QRCodePlugin");
        registerPlugin("LivenessPlugin", "com.iflytek.plugin.liveness.LivenessPlugin");
        registerPlugin("SharePlugin","com.iflytek.plugin.share.SharePlugin");
        registerPlugin("FileUploadPlugin","com.iflytek.plugin.upload.UploadPlugin");
        registerPlugin("DownloadPlugin","com.iflytek.plugin.download.DownloadPlugin");
        registerPlugin("SpeechPlugin", "com.iflytek.plugin.speech.SpeechPlugin");
    }

    /**
     * A later call with the same service replaces the earlier class name.
     */
    void registerPlugin(String service, String pluginClassPath) {
        sPluginNames.put(service, pluginClassPath);
    }

    /**
     * Keys the class by its simple name, e.g. ImagePlugin.class under "ImagePlugin".
     */
    void registerPlugin(Class pluginClass) {
        registerPlugin(pluginClass.getSimpleName(), pluginClass);
    }

    void registerPlugin(String service, Class pluginClass) {
        registerPluginClassAndCheck(service, pluginClass);
    }

    /**
     * Drops stored and running instances only; both registration tables stay, so getPlugin can
     * still build fresh instances.
     */
    public void clearPlugins() {
        mPlugins.clear();
        mRunningPlugins.clear();
    }

    /**
     * Throws IllegalArgumentException for a class that is not a HydraPlugin subtype. A null or
     * empty service falls back to the class's simple name, and an existing entry for the same
     * service is replaced.
     */
    private void registerPluginClassAndCheck(String service, Class pluginClass) {
        if (!HydraPlugin.class.isAssignableFrom(pluginClass)) {
            HydraLog.e("Cannot register plugin with the class that not extends from HydraPlugin");
            throw new IllegalArgumentException("Cannot register plugin with the class that not extends from HydraPlugin");
        }

        if (TextUtils.isEmpty(service)) {
            service = pluginClass.getSimpleName();
        }

        sPluginClasses.put(service, pluginClass);
    }

    /**
     * Stored instances are what getPlugin returns in its second step, ahead of creating anything
     * from the tables.
     */
    void addPlugin(String service, HydraPlugin plugin) {
        mPlugins.put(service, plugin);
    }

    /**
     * Matches with equals and removes only the first entry found; breaking right after the removal
     * keeps the loop from advancing the HashMap iterator after a structural change, which would
     * throw ConcurrentModificationException.
     */
    public void removePlugin(HydraPlugin plugin) {
        for (Map.Entry<String, HydraPlugin> item : mPlugins.entrySet()) {
            if (item.getValue().equals(plugin)) {
                mPlugins.remove(item.getKey());
                break;
            }
        }
    }

    public void removePlugin(String pluginName) {
        mPlugins.remove(pluginName);
    }

    /**
     * Returns the first match in this order: a plugin running for a message with this service, a
     * stored instance, a new instance from the class-name table, a new instance from the class
     * table, else null. Instances created here are not stored by this method, so each such call
     * builds a new one.
     */
    public HydraPlugin getPlugin(String service) {
        HydraPlugin hydraPlugin = null;
        // Iteration order of the concurrent map is unspecified, so with several running messages
        // for one service any one of their plugins may be returned.
        for (Map.Entry<JsMessage, HydraPlugin> item : mRunningPlugins.entrySet()) {
            if (item.getKey().service.equals(service)) {
                hydraPlugin = item.getValue();
                break;
            }
        }

        if (hydraPlugin != null) {
            HydraLog.d("Get plugin from running list, service: " + service + ", plugin: " + hydraPlugin);
            return hydraPlugin;
        }

        hydraPlugin = mPlugins.get(service);
        if (hydraPlugin != null) {
            HydraLog.d("Get plugin from exist instance list, service: " + service + ", plugin: " + hydraPlugin);
            return hydraPlugin;

        }
        // Lookup and create plugin.
        String className = sPluginNames.get(service);
        // If the class loads but createPlugin fails, null is returned here without trying
        // sPluginClasses; only ClassNotFoundException falls through to the class table.
        if (className != null) {
            try {
                Class c = Class.forName(className);
                if (c != null)
                    hydraPlugin = createPlugin(c);

                HydraLog.d("Lookup and create plugin from name list, service: " + service + ", plugin: " + hydraPlugin);
                return hydraPlugin;

            } catch (ClassNotFoundException e) {
                HydraLog.e("Can not find class:" + className + " by service:" + service);
            }
        }

        Class pluginClass = sPluginClasses.get(service);
        if (pluginClass != null) {
            hydraPlugin = createPlugin(pluginClass);

            HydraLog.d("Create plugin from exist class list, service: " + service + ", pluginClass: " + pluginClass + ", plugin: " + hydraPlugin);
            return hydraPlugin;
        }

        // Reached when the service is in neither table, or its named class is missing and there is
        // no class entry.
        return null;
    }

    /**
     * Called once from the constructor. Parking the plugin under an empty message puts it in the
     * running list, where removeRunningPlugins skips it.
     */
    private void requestStoragePermission(HydraEngine engine) {
        if (ActivityCompat.checkSelfPermission(engine.getWebViewContainer().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Class pluginClass = sPluginClasses.get(StoragePermsPlugin.class.getSimpleName());
            HydraPlugin hydraPlugin = createPlugin(pluginClass);

            if (hydraPlugin == null) {
                HydraLog.w("StoragePermsPlugin not found");
                return;
            }

            saveRunningPlugin(hydraPlugin, JsMessage.createEmptyMessage());
        }
    }

    /**
     * Needs a declared constructor taking exactly a HydraEngine. A missing constructor or one that
     * throws is logged and yields null, as does a null or non-HydraPlugin class.
     */
    private HydraPlugin createPlugin(Class pluginClass) {
        HydraPlugin hydraPlugin = null;
        try {
            if (pluginClass != null && HydraPlugin.class.isAssignableFrom(pluginClass)) {
                Constructor constructor = pluginClass.getDeclaredConstructor(HydraEngine.class);

                // Lets a private or package-private constructor be invoked through reflection.
                if (!constructor.isAccessible()) {
                    constructor.setAccessible(true);
                }
                hydraPlugin = (HydraPlugin) constructor.newInstance(mEngine);
            }
        } catch (Exception e) {
            HydraLog.e("Error create plugin with class: " + pluginClass + ", error:" + e.getMessage());
            HydraLog.e(e);
        }

        return hydraPlugin;
    }

    /**
     * One plugin may be saved under several messages, so values are deduplicated by equals while
     * keeping first-seen order.
     */
    Collection<HydraPlugin> getRunningPlugins() {
        List<HydraPlugin> list = new ArrayList<>();
        for (HydraPlugin item :
                mRunningPlugins.values()) {
            if (!list.contains(item)) {
                list.add(item);
            }
        }
        return list;
    }

    void saveRunningPlugin(HydraPlugin plugin, JsMessage message) {
        mRunningPlugins.put(message, plugin);
    }

    /**
     * Only the message key decides what is removed; the plugin argument is not consulted.
     */
    void removeRunningPlugin(HydraPlugin plugin, JsMessage message) {
        mRunningPlugins.remove(message);
    }

    /**
     * Removes through the iterator so entries leave the live map during iteration; every running
     * plugin goes except StoragePermsPlugin instances.
     */
    void removeRunningPlugins() {
        Iterator<Map.Entry<JsMessage, HydraPlugin>> iterator = mRunningPlugins.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<JsMessage, HydraPlugin> next = iterator.next();
            HydraPlugin plugin = next.getValue();
            if (plugin instanceof StoragePermsPlugin) {
                // The storage permission plugin is kept.
                continue;
            }
            iterator.remove();
        }
    }

    /**
     * Downloads the described plugin. On success it loads info.className from the package and
     * registers it under info.pluginName. A null info does nothing, and a missing class is only
     * logged.
     */
    private void installExternalPlugin(final PluginInfo info) {
        if (info == null){
            return;
        }

        PluginDownloadService.getService().downloadPlugin(info, new PluginDownloadService.DownloadCallback() {
            @Override
            public void onSuccess(String pluginPkgPath) {
                // Loads the downloaded package with the app data directory as the optimized-output
                // directory and no native library path. The app class loader is the parent, so the
                // plugin can resolve framework types such as HydraPlugin.
                ClassLoader classLoader = new DexClassLoader(pluginPkgPath,
                        mContext.getApplicationInfo().dataDir,
                        null, mContext.getClassLoader());

                try {
                    Class pluginClass = classLoader.loadClass(info.className);
                    // Goes through the subtype check, so a loaded class that is not a HydraPlugin
                    // throws IllegalArgumentException from inside this callback.
                    registerPlugin(info.pluginName, pluginClass);

                } catch (ClassNotFoundException e) {
                    HydraLog.e(e);
                }
            }

            @Override
            public void onFail(String errMsg) {

            }
        });
    }
}
