/*
 * The page is cached as raw bytes in a file named by the SHA-1 hex of the URL under the runtime's
 * sonic cache dir, read once when the session is made. The host calls bindClient and then
 * clientReady, which has the client load the URL. With no cached copy, the first matching
 * onClientRequestResource blocks until the fetch thread ends. destroy only sets a flag and does
 * not stop a fetch already running.
 */
package com.tencent.sonic.sdk;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for VasSonic (not served): one page load. It fetches the page on its own thread as soon
 * as it is made and keeps it in the cache; the WebView's request for the page is answered from the
 * cache when there is one (the fetch then only refreshes it), else from the fetch.
 */
public class SonicSession {
    private static final String TAG = "SonicSdk_SonicSession";

    private final String url;
    private final SonicSessionConfig config;
    private final SonicRuntime runtime;
    private final File cacheFile;
    private final byte[] cached;
    private final Thread fetcher;
    private volatile byte[] fetched;
    private volatile String mimeType = "text/html";
    private SonicSessionClient client;
    private boolean served;
    private volatile boolean destroyed;

    SonicSession(String url, SonicSessionConfig config, SonicRuntime runtime) {
        this.url = url;
        this.config = config;
        this.runtime = runtime;
        cacheFile = new File(runtime.getCacheDir(), sha1(url));
        cached = read(cacheFile);
        fetcher = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, "SonicSession");
        fetcher.start();
    }

    public void bindClient(SonicSessionClient client) {
        this.client = client;
        client.bindSession(this);
    }

    public SonicSessionClient getSessionClient() {
        return client;
    }

    void onClientReady() {
        if (!destroyed && client != null) {
            client.loadUrl(url, null);
        }
    }

    void onClientPageFinished(String url) {
        Log.d(TAG, "page finished: " + url);
    }

    /** The response for the session's page, once; null for anything else (the WebView loads it). */
    public synchronized Object onClientRequestResource(String url) {
        if (destroyed || served || !this.url.equals(url)) {
            return null;
        }
        served = true;
        byte[] page = cached;
        if (page == null) {
            try {
                fetcher.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            page = fetched;
        }
        if (page == null) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", mimeType);
        return runtime.createWebResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(page), headers);
    }

    public void destroy() {
        destroyed = true;
    }

    private void fetch() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "fetch " + url + ": " + connection.getResponseCode());
                return;
            }
            if (connection.getContentType() != null) {
                mimeType = connection.getContentType().split(";")[0].trim();
            }
            byte[] page = readAll(connection.getInputStream());
            fetched = page;
            String cacheControl = connection.getHeaderField("Cache-Control");
            if (config.supportCacheControl && cacheControl != null && cacheControl.contains("no-store")) {
                cacheFile.delete();
            } else if (!destroyed) {
                cacheFile.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                    out.write(page);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "fetch " + url + " failed: " + e);
        }
    }

    private static byte[] read(File file) {
        try {
            return file.isFile() ? readAll(new FileInputStream(file)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }
}
