/*
 * Asks for external storage write and read permission as soon as the plugin is built. When the
 * answer comes back under that request code, it only logs whether the permission was granted.
 */
package com.iflytek.hydra.framework.plugin.additional.perms.storage;

import android.Manifest;
import android.content.pm.PackageManager;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.HydraProxyActivity;

/**
 * Made when an engine starts without storage permission: it asks for it at once.
 */
public class StoragePermsPlugin extends HydraPlugin {

    public StoragePermsPlugin(HydraEngine engine) {
        super(engine);
        // The request is sent from the constructor, so creating the plugin is enough to prompt the
        // user, and onRequestPermissionsResult matches the answer by this code.
        requestPermissions(HydraProxyActivity.PERMISSION_CODE_WRITE_STORAGE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == HydraProxyActivity.PERMISSION_CODE_WRITE_STORAGE) {
            // Only the first result, for WRITE_EXTERNAL_STORAGE, decides, and an empty array, as
            // after a cancelled request, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            HydraLog.d("Storage permission " + (granted ? "granted" : "denied"));
        }
    }
}
