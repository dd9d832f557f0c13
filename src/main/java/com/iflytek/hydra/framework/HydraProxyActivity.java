/*
 * Runs one activity-result or permission request for code that has no activity of its own. The
 * caller starts it with an action and either a target intent or a permission list, and it finishes
 * after sending the outcome back as a local broadcast with the same action. HydraEngine's
 * ProxyEventReceiver listens for exactly these two actions and reads these extras. A static flag
 * records whether a request is in progress.
 */
package com.iflytek.hydra.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

public class HydraProxyActivity extends Activity {
    public static final int PERMISSION_CODE_WRITE_STORAGE = 9527;
    public static final int PERMISSION_CODE_READ_STORAGE = 9528;
    public static final int PERMISSION_CODE_ACCESS_LOCATION = 9529;
    public static final int PERMISSION_CODE_RECORD_AUDIO = 9530;
    public static final int PERMISSION_CODE_READ_CONTACTS = 9531;
    public static final int PERMISSION_CODE_CAMARA = 9532;

    public static final String ACTION_ACTIVITY_RESULT = "hydra.action.activity.result";
    public static final String ACTION_PERMISSION_RESULT = "hydra.action.permission.result";
    public static final String EXTRA_INTENT = "extra_intent";
    public static final String EXTRA_REQUEST_CODE = "extra_request_code";
    public static final String EXTRA_RESULT_CODE = "extra_result_code";
    public static final String EXTRA_PERMISSIONS = "extra_permissions";
    public static final String EXTRA_GRANT_RESULTS = "extra_grant_results";

    /**
     * Static, so one value covers every instance: set in onCreate and cleared on a result or on
     * destroy, with no count of overlapping proxies.
     */
    private static boolean sIsRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sIsRunning = true;
        Intent intent = getIntent();
        String action = intent.getAction();
        // A missing code reads as -1; startActivityForResult treats a negative code as wanting no
        // result, so onActivityResult would not be called for it.
        int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1);
        if (ACTION_ACTIVITY_RESULT.equals(action)) {
            // The target intent is copied into a new Intent by makeIntent rather than started as
            // received.
            startActivityForResult(makeIntent(intent.getParcelableExtra(EXTRA_INTENT)), requestCode);
        } else if (ACTION_PERMISSION_RESULT.equals(action)) {
            // The user's answer comes back in onRequestPermissionsResult with this same request
            // code.
            ActivityCompat.requestPermissions(HydraProxyActivity.this, intent.getStringArrayExtra(EXTRA_PERMISSIONS), requestCode);
        }
    }

    /**
     * Copies action, extras (an empty Bundle if there are none), data and type, flags, categories,
     * clip data, component, package, selector and source bounds. Data and type are set together
     * because setting either one alone clears the other. A null argument throws
     * NullPointerException at getAction.
     */
    @NonNull
    private Intent makeIntent(Intent data) {
        Intent intent = new Intent(data.getAction());
        intent.putExtras(data.getExtras() == null ? new Bundle(): data.getExtras());
        intent.setDataAndType(data.getData(), data.getType());
        intent.addFlags(data.getFlags());
        if (data.getCategories() != null) {
            for (String category : data.getCategories() ) {
                intent.addCategory(category);
            }
        }

        intent.setClipData(data.getClipData());
        intent.setComponent(data.getComponent());
        intent.setPackage(data.getPackage());
        intent.setSelector(data.getSelector());
        intent.setSourceBounds(data.getSourceBounds());
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared before the broadcast, so a receiver that checks isRunning already sees the
        // request as done.
        sIsRunning = false;
        Intent resultData = new Intent(ACTION_ACTIVITY_RESULT);
        resultData.putExtra(EXTRA_REQUEST_CODE, requestCode);
        resultData.putExtra(EXTRA_RESULT_CODE, resultCode);
        resultData.putExtra(EXTRA_INTENT, data);
        // Sent only inside this app process; data is the intent returned by the started activity,
        // and it may be null.
        LocalBroadcastManager.getInstance(HydraProxyActivity.this).sendBroadcast(resultData);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sIsRunning = false;
        Intent result = new Intent(ACTION_PERMISSION_RESULT);
        result.putExtra(EXTRA_REQUEST_CODE, requestCode);
        result.putExtra(EXTRA_PERMISSIONS, permissions);
        result.putExtra(EXTRA_GRANT_RESULTS, grantResults);
        LocalBroadcastManager.getInstance(HydraProxyActivity.this).sendBroadcast(result);
        // Finishing right after the broadcast leaves one proxy instance per request.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sIsRunning = false;
    }

    public static boolean isRunning() {
        return sIsRunning;
    }
}
