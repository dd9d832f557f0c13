/*
 * Downloads an APK from a given URL on a background thread while a non-cancelable progress dialog
 * shows the percentage, then hands the saved file to the system package installer. The worker
 * thread writes the bytes to a file path obtained from AppStorage and sends progress messages
 * through progressHandler, which updates the dialog on the thread that created this object.
 * Completion is posted through the same handler, so closing the dialog and starting the install
 * also run there. startDownload must be called before anything else, because it creates the dialog
 * and the views that the handler and the completion step use.
 */
package com.evnera.app.zsd.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evnera.app.zsd.R;
import com.evnera.app.zsd.bean.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint("WorldReadableFiles")
public class AppUpdater {

    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * Checked on every buffer read in the download loop; while true, the chunks that are read are
     * not written to the file.
     */
    private boolean cancelled;
    private DownloadCallback downloadCallback;

    public interface DownloadCallback {
    }

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private View dialogView;

    /**
     * Copied from the version details in the constructor; startDownload uses its own url argument
     * rather than appUrl.
     */
    private String appUrl;
    private String description;
    private boolean forcedUpdate;
    private double version;

    private InstallCallback installCallback;

    public interface InstallCallback {
    }

    /**
     * A Handler built with no arguments is bound to the looper of the thread that constructs
     * AppUpdater, so handleMessage touches the views on that thread and not on the download
     * thread.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The percentage comes from the "progress" int in the message bundle built by the
            // download loop.
            int progress = msg.getData().getInt("progress");
            progressBar.setProgress(progress);
            progressText.setText(progress + "%");
        }
    };

    private Activity activity;

    public AppUpdater(Activity activity, VersionInfo.detailData detailData, DownloadCallback downloadCallback,
                      InstallCallback installCallback) {
        this.activity = activity;
        this.appUrl = detailData.getAppUrl();
        this.description = detailData.getDescription();
        this.forcedUpdate = detailData.isForcedUpdate();
        this.version = detailData.getVersion();
        this.downloadCallback = downloadCallback;
        this.installCallback = installCallback;

    }

    public void startDownload(String url) {
        // The views are looked up here and stored in fields because the handler needs them later
        // for every progress update.
        dialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        dialogView = View.inflate(activity, R.layout.up_date_progress_dialog, null);
        dialogBuilder.setView(dialogView);
        progressText = (TextView) dialogView.findViewById(R.id.update_progress_currentProgress);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.update_progress);

        dialog = dialogBuilder.create();
        // The dialog cannot be dismissed by the user; it is closed only by onDownloadComplete or
        // by an exception in the worker.
        dialog.setCancelable(false);
        dialog.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

                    // Sends the request and reads the status line before the body stream is
                    // opened.
                    conn.getResponseMessage();

                    InputStream is = conn.getInputStream();
                    FileOutputStream fos = null;
                    // getContentLength returns -1 when the server sends no length, and in that
                    // case no progress messages are sent.
                    long fileSize = conn.getContentLength();

                    if (is != null) {
                        // The target must be the same path that installApk reads, so the two
                        // getFilePath calls need the same type and file name.
                        fos = new FileOutputStream(AppStorage
                                .getInstance(activity.getApplication())
                                .getFilePath(AppConstants.FILE_TYPE_OFFICE, "wst.apk")
                        );
                        byte[] buffer = new byte[1024];
                        int ch = 0;
                        int count = 0;

                        while ((ch = is.read(buffer)) != -1) {
                            if (!cancelled) {
                                fos.write(buffer, 0, ch);
                            } else {
                                fos.flush();
                                fos.close();
                                is.close();
                            }
                            count += ch;
                            if (fileSize > 0) {
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                // The float cast avoids integer division: for example, 512000 of
                                // 1024000 bytes gives 0.5 * 100 = 50, while int division would
                                // stay at 0 until the end.
                                bundle.putInt("progress", (int) (((float) count / fileSize) * 100f));

                                message.setData(bundle);
                                progressHandler.sendMessage(message);
                            }
                        }
                    }
                    fos.flush();
                    if (fos != null) {
                        fos.close();
                    }
                    is.close();
                    conn.disconnect();
                    // Runs only after the streams are closed, so the installer sees a complete
                    // file.
                    onDownloadComplete();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                } catch (IOException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }
        }.start();

    }

    private void onDownloadComplete() {
        // Posting to progressHandler moves dialog handling and the install start off the download
        // thread.
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                dialog.cancel();
                checkPermissionAndInstall();
            }

        });
    }

    @SuppressLint("WrongConstant")
    private void checkPermissionAndInstall() {

        // Install-packages and both storage permissions are checked together; if any is missing,
        // all three are requested.
        String[] permissions = new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionUtils.hasPermissions(activity, permissions)) {
            // Both callbacks call installApk, so the install is started whether the user grants or
            // denies.
            PermissionUtils.from(activity).requestPermissions(permissions,
                    new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onDenied(@NonNull String[] permissions) {
                            //拒绝权限时的回调
                            installApk();
                        }

                        @Override
                        public void onAllGranted() {
                            //同意权限时的回调
                            installApk();

                        }
                    });

            // Returning here stops installApk from running twice, because the permission callback
            // will start it.
            return;
        }
        installApk();

    }

    private void installApk() {
        Intent install = new Intent();
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setAction(Intent.ACTION_VIEW);
        // Rebuilds the path that the download wrote to.
        File file = new File(AppStorage
                .getInstance(activity.getApplication())
                .getFilePath(AppConstants.FILE_TYPE_OFFICE, "wst.apk")
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android 7.0+ needs a content URI from FileProvider with read permission granted
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority string must match a FileProvider declared by the app, or getUriForFile
            // throws IllegalArgumentException.
            Uri apkUri = FileProvider.getUriForFile(activity,
                    "com.evnera.app.zsd", file);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        activity.startActivity(install);
    }


}
