/*
 * Unzips with zip4j into a folder beside the archive. An archive zip4j finds invalid, or a
 * ZipException while checking encryption, throws UnzipException 70048 to the caller. An
 * unencrypted archive starts extracting at once. An encrypted one first shows a password dialog
 * and extracts only after OK. Extraction runs on a new thread and reports to the UnzipListener. A
 * wrong password and a cancelled dialog go to the UnzipCallback instead.
 */
package com.iflytek.hydra.framework.plugin.additional.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.iflytek.croods.zip.UnzipListener;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.R;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.util.List;

/**
 * Unzips a zip file into the folder beside it that has its name (a.zip into a/), on a thread of
 * its own. For an encrypted zip the user is asked for the password first.
 */
public class FileUnzip {
    /**
     * Context for the password dialog, which must be built and shown on the activity's main
     * thread.
     */
    private Activity mActivity;
    /**
     * Hears the outcomes the listener does not: a wrong password and a cancelled dialog.
     */
    private UnzipCallback mCallback;

    public interface UnzipCallback {
        void onIncorrectPassword();

        void onUserCancel();
    }

    /** The zip cannot be unzipped at all; errorCode is the page's error code. */
    public static class UnzipException extends Exception {
        /**
         * Every throw in this class uses 70048.
         */
        public int errorCode;

        public UnzipException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    public FileUnzip(Activity activity, UnzipCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void startUnzip(String zipPath, final UnzipListener listener) throws UnzipException {
        final ZipFile zipFile = new ZipFile(zipPath);
        if (!zipFile.isValidZipFile()) {
            throw new UnzipException(70048, "Not a zip file: " + zipPath);
        }
        String name = zipFile.getFile().getName();
        int dot = name.lastIndexOf('.');
        // Examples: /sdcard/a.zip gives /sdcard/a, and /sdcard/archive gives
        // /sdcard/archive_unzip. The name .zip has its dot at 0, so it gives .zip_unzip.
        final String destPath = new File(zipFile.getFile().getParentFile(), dot > 0 ? name.substring(0, dot) : name + "_unzip").getPath();
        try {
            // isEncrypted reads the archive, so its ZipException becomes UnzipException here.
            // Errors during extraction cannot reach this catch, since extraction runs on another
            // thread.
            if (!zipFile.isEncrypted()) {
                extract(zipFile, destPath, listener);
                return;
            }
        } catch (ZipException e) {
            throw new UnzipException(70048, e.getMessage());
        }
        final EditText password = new EditText(mActivity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.hydra_unzip_password)
                .setView(password)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The password is set on the shared ZipFile before extracting. A wrong one
                        // ends in onIncorrectPassword, not in an exception here.
                        zipFile.setPassword(password.getText().toString().toCharArray());
                        extract(zipFile, destPath, listener);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the Cancel button and dismissing the dialog end in onUserCancel,
                        // and nothing is extracted.
                        mCallback.onUserCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mCallback.onUserCancel();
                    }
                })
                .show();
    }

    /** Extracts entry by entry, giving the share of entries done before each one. */
    private void extract(final ZipFile zipFile, final String destPath, final UnzipListener listener) {
        // Each call starts a new thread, so the listener's methods run off the main thread. A
        // listener that touches views must post back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.start();
                try {
                    List<FileHeader> headers = zipFile.getFileHeaders();
                    for (int i = 0; i < headers.size(); i++) {
                        // The share of entries done before this one, in whole percent: three
                        // entries report 0, 33 and 66. The value 100 never comes from here;
                        // success follows instead.
                        listener.progress(i * 100 / headers.size());
                        zipFile.extractFile(headers.get(i), destPath);
                    }
                } catch (ZipException e) {
                    HydraLog.e(e);
                    // A wrong password skips listener.fail, so the listener saw start and some
                    // progress but no end.
                    if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
                        mCallback.onIncorrectPassword();
                    } else {
                        listener.fail();
                    }
                    return;
                }
                // Reached only once every entry is extracted; passes the destination folder.
                listener.success(destPath);
            }
        }).start();
    }
}
