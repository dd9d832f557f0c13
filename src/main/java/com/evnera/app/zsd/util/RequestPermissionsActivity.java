/*
 * Bridges a permission request to the system dialog. start parks the callback in a static field
 * and launches this activity with the permission names, and onCreate asks the system with request
 * code 0. The result handler sorts out which permissions were refused, calls the callback once,
 * clears it and finishes. Because the callback slot is a single static field, a second start
 * before the first result replaces the earlier callback.
 */
package com.evnera.app.zsd.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity that requests runtime permissions and reports the result to the pending callback.
 */
public class RequestPermissionsActivity extends Activity {

    private static PermissionUtils.PermissionCallback pendingCallback;
    private String[] permissions;

    public static void start(Context context, @NonNull String[] permissions, PermissionUtils.PermissionCallback callback) {
        if (context == null) {
            return;
        }
        pendingCallback = callback;
        Intent intent = new Intent(context, RequestPermissionsActivity.class);
        intent.putExtra("permissions", permissions);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            permissions = getIntent().getStringArrayExtra("permissions");
        }
        // Request code 0 ties this request to the matching branch in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) {
            List<String> deniedPermissions = new ArrayList<>();
            // Empty arrays mean the request was interrupted: nothing asked for was granted.
            if (grantResults.length == 0) {
                Collections.addAll(deniedPermissions, this.permissions);
            }
            // Example: asking for CAMERA and RECORD_AUDIO with results granted and denied reports
            // onDenied with RECORD_AUDIO only.
            for (int i = 0; i < grantResults.length; i++) {
                int grantResult = grantResults[i];
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permissions[i]);
                }
            }
            if (pendingCallback != null) {
                // The callback is cleared after either outcome so it cannot fire twice, and the
                // activity finishes even when no callback was waiting.
                if (deniedPermissions.size() == 0) {
                    pendingCallback.onAllGranted();
                    pendingCallback = null;
                } else {
                    String[] deniedArray = new String[deniedPermissions.size()];
                    pendingCallback.onDenied(deniedPermissions.toArray(deniedArray));
                    pendingCallback = null;
                }
            }
            finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
