/*
 * Checks and requests Android runtime permissions, and offers dialogs that send the user to the
 * app's settings page. requestPermissions answers at once when every permission is already held or
 * the platform is older than M. Otherwise it hands the full array and callback to
 * RequestPermissionsActivity, which asks the system and calls back later. hasPermissions is a
 * static check that only reports, and on vivo devices it tests RECORD_AUDIO by starting a
 * recording. The string arrays are ready-made permission groups for these calls.
 */
package com.evnera.app.zsd.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.evnera.app.zsd.R;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {

    public interface PermissionCallback {
        void onAllGranted();

        void onDenied(@NonNull String[] permissions);
    }

    public static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA};
    public static final String[] CAMERA_STORAGE_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] STORAGE_PERMISSIONS_ALT = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS};
    public static final String[] CALENDAR_PERMISSIONS = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    public static final String[] STORAGE_AUDIO_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};


    /**
     * Each call wraps the given context in a new instance, which requestPermissions uses both to
     * check and to start the request activity.
     */
    public static PermissionUtils from(Context context) {
        return new PermissionUtils(context);
    }

    private PermissionUtils(Context context) {
        this.context = context;
    }

    private Context context;


    public void requestPermissions(@NonNull String[] permissions, PermissionCallback callback) {

        // Before M, permissions are granted at install, so the callback fires right away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onAllGranted();
            }
            return;
        }
        List<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            int result = context.checkPermission(permission, Process.myPid(), Process.myUid());
            if (result != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        // When nothing is missing, the callback runs synchronously within this call; a null
        // callback is simply skipped.
        if (deniedList.size() == 0) {
            if (callback != null) {
                callback.onAllGranted();
            }
        } else {
            // The whole array goes to the activity, not just deniedList, so its result covers
            // every permission asked for.
            RequestPermissionsActivity.start(context, permissions, callback);
        }
    }

    // Returns true only if every given permission is granted; RECORD_AUDIO has its own check
    public static boolean hasPermissions(Context context, @NonNull String[] permissions) {
        if (context == null) {
            return false;
        }
        // An empty array returns true, and the first entry that is not granted ends the loop with
        // false.
        for (String p : permissions) {
            int r;
            switch (p) {
                case android.Manifest.permission.RECORD_AUDIO:
                    r = checkRecordAudioPermission(context);
                    break;
                default:
                    r = context.checkPermission(p, Process.myPid(), Process.myUid());
                    break;
            }
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // On vivo devices the permission is probed by actually starting a recording
    private static int checkRecordAudioPermission(Context context) {
        if (context == null) {
            return PackageManager.PERMISSION_DENIED;
        }
        // The manufacturer must equal "vivo" exactly, case included; on other devices the normal
        // check answers.
        if ("vivo".equals(Build.MANUFACTURER)) {
            return probeRecordAudio();
        } else {
            return context.checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid());
        }
    }

    // Starts a short AudioRecord; recording only works when the permission is granted
    private static int probeRecordAudio() {
        // The recorder uses 44100 Hz stereo 16-bit PCM with the smallest buffer AudioRecord allows
        // for that setup.
        int sampleRate = 44100;
        int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, channelConfig, audioFormat, minBufferSize);
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return PackageManager.PERMISSION_DENIED;
        }
        // Even when startRecording does not throw, a recorder that is not in the recording state
        // counts as denied. Only a successful start is stopped, released and reported as granted.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return PackageManager.PERMISSION_DENIED;
        }
        audioRecord.stop();
        audioRecord.release();

        return PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows a dialog saying the camera cannot be opened, with a button that opens the app settings.
     */
    public static void showCameraPermissionDialog(final Context context) {
        if (context == null) {
            return;
        }
        // Nothing is shown for a null context. The positive button opens this app's details
        // settings, and the negative button only closes the dialog.
        new AlertDialog.Builder(context).setTitle(R.string.cannot_open_camera)
                .setMessage(R.string.open_camera_permission_tip)
                .setPositiveButton("\u53bb\u8bbe\u7f6e", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(getAppSettingsIntent(context));
                    }
                })
                .setNegativeButton("\u53d6\u6d88", null)
                .show();
    }

    /**
     * Shows a dialog saying the app cannot be installed, with a button that opens the app settings.
     */
    public static void showInstallPermissionDialog(Context context) {
        // Delegates with no cancel listener, so the cancel button only closes the dialog.
        showInstallPermissionDialog(context, null);
    }

    /**
     * Shows a dialog saying the app cannot be installed, with a button that opens the app settings.
     */
    public static void showInstallPermissionDialog(final Context context, DialogInterface.OnClickListener negativeListener) {
        if (context == null) {
            return;
        }
        // A null context shows nothing. negativeListener, which may be null, is run by the cancel
        // button, while the positive button opens the app settings.
        new AlertDialog.Builder(context).setTitle(R.string.cannot_install_app)
                .setMessage(R.string.open_install_permission_tip)
                .setPositiveButton("\u53bb\u8bbe\u7f6e", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(getAppSettingsIntent(context));
                    }
                })
                .setNegativeButton("\u53d6\u6d88", negativeListener)
                .show();
    }

    /**
     * Builds an intent for the system app-details screen with data "package:" followed by this
     * app's package name; with a null context the data is left unset.
     */
    public static Intent getAppSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        if (context != null) {
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        return intent;
    }

}
