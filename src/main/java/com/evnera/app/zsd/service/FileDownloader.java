/*
 * Fetches one URL over HTTP on a fresh thread and streams the body into a file whose path
 * AppStorage builds from the office type and the URL's last path segment. Every callback goes
 * through a Handler on the main looper, so the listener, which start expects setListener to have
 * set, gets onPrepare and then onSuccess or onFailed on the UI thread.
 */
package com.evnera.app.zsd.service;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evnera.app.zsd.util.AppConstants;
import com.evnera.app.zsd.util.AppStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads one file into the app's storage
public class FileDownloader {
    private Context context;
    private String url;
    private DownloadListener listener;
    /**
     * Bound to the main looper, so the worker thread hands every listener call to the UI thread
     * through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public FileDownloader(Context context, String url) {
        this.context = context.getApplicationContext();
        this.url = url;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads on a worker thread into AppStorage's office folder, under the last segment of the
     * URL's path. A reply other than 200 or a broken transfer reports onFailed and leaves no file.
     */
    public void start() {
        // Posted before the thread starts and on the same queue as the outcome, so onPrepare
        // always runs before onSuccess or onFailed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrepare();
            }
        });
        new Thread() {
            @Override
            public void run() {
                // Stays null until a target path exists, so a failure before that point, such as a
                // bad status, deletes nothing.
                File file = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
                    }
                    String name = Uri.parse(url).getLastPathSegment();
                    if (name == null || name.isEmpty()) {
                        name = "download";
                    }
                    // The type AppUpdater uses too: the one AppStorage gives a directory of its own.
                    file = new File(AppStorage.getInstance((Application) context)
                            .getFilePath(AppConstants.FILE_TYPE_OFFICE, name));
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buf = new byte[8192];
                    int n;
                    // read returns -1 at the end of the body, which ends the copy; each pass
                    // writes only the n bytes just read, at most 8192.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    out.close();
                    in.close();
                    final String path = file.getAbsolutePath();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(path);
                        }
                    });
                } catch (final IOException e) {
                    // A partly written file is removed, so a broken transfer leaves nothing
                    // behind.
                    if (file != null) {
                        file.delete();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed(e);
                        }
                    });
                }
            }
        }.start();
    }
}
