/*
 * Sends multipart uploads with OkHttp and delivers results and progress to listeners on the main
 * thread through one Handler. httpUpload builds the form from the request's fields and files, and
 * each file body reports its bytes against the total of all files. It then enqueues the call.
 * OkHttp's background callbacks map timeouts, connection failures and non-2xx answers to Volley
 * error types before posting them. The instance is a lazily created singleton, and serverUrl must
 * be set before any upload.
 */
package com.iflytek.mobilex.uniform;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.hydra.framework.http.ProgressRequestBody;
import com.iflytek.mobilex.uniform.domain.RequestData;
import com.iflytek.mobilex.uniform.domain.ResponseData;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.volley.NoConnectionError;
import com.iflytek.mobilex.volley.TimeoutError;
import com.iflytek.mobilex.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The uniform server: requests go to serverUrl plus the request's path, answers are
 * ResponseData JSON. Listeners are called on the main thread.
 */
public class ServerAPI {
    /** The server's base URL, e.g. http://host:port; the host sets it. */
    public static String serverUrl;

    private static ServerAPI sInstance;

    /**
     * One client serves every upload, with a 10 s connect timeout and 30 s read and write
     * timeouts, any of which surfaces as TimeoutError.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Bound to the main looper, so each listener call posted here runs on the UI thread whichever
     * OkHttp thread posted it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so two first callers cannot each create an instance.
     */
    public static synchronized ServerAPI getInstance() {
        if (sInstance == null) {
            sInstance = new ServerAPI();
        }
        return sInstance;
    }

    /** The answer as ResponseData; null when it is not such JSON. */
    public ResponseData parseResponse(String response) {
        try {
            // JsonUtil.fromJson already returns null on a syntax error, and this catch turns any
            // other runtime failure of the conversion into null as well.
            return JsonUtil.fromJson(response, ResponseData.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Posts the request's fields and the files, each under its field name, as multipart form data. */
    public void httpUpload(RequestData data, Map<String, List<File>> files,
                           final VolleyWrapper.IResponseListener listener, final IProgressListener progressListener) {
        Call call;
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> field : data.getFields().entrySet()) {
                builder.addFormDataPart(field.getKey(), field.getValue());
            }
            long total = 0;
            // All file sizes are summed first, so progress is a fraction of the whole upload
            // instead of each file.
            for (List<File> list : files.values()) {
                for (File file : list) {
                    total += file.length();
                }
            }
            // Kept as a double so sent / all is a fraction, not integer division, and floored at 1
            // so empty files cannot divide by zero. With files of 300 and 700 bytes, all is 1000
            // and a sent value of 500 shows as 0.5.
            final double all = Math.max(total, 1);
            long before = 0;
            for (Map.Entry<String, List<File>> field : files.entrySet()) {
                for (File file : field.getValue()) {
                    // The part's type is guessed from the file name and falls back to
                    // application/octet-stream when unknown.
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
                    // Each body counts on from the bytes of the files before it.
                    builder.addFormDataPart(field.getKey(), file.getName(), new ProgressRequestBody(
                            new FileInputStream(file), mediaType, before, new ProgressRequestBody.ProgressListener() {
                        @Override
                        public void transferred(final long sent) {
                            // Progress arrives on the thread writing the body and is posted to the
                            // main thread, and progressListener is called without a null check, so
                            // it must be non-null.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressListener.onProgress(sent / all);
                                }
                            });
                        }
                    }));
                    // The offset grows after each file in the same map order the total was summed
                    // in, so each body starts where the previous one ended.
                    before += file.length();
                }
            }
            call = mClient.newCall(new Request.Builder().url(serverUrl + data.getRequestPath())
                    .post(builder.build()).build());
        } catch (IOException | RuntimeException e) {
            // A failure while building, such as an unreadable file, reaches the listener as a
            // plain VolleyError on the main thread, and nothing is sent.
            error(listener, new VolleyError(e));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Timeouts become TimeoutError, a refused connection or unresolvable host becomes
                // NoConnectionError, and any other IO failure becomes a plain VolleyError.
                if (e instanceof SocketTimeoutException) {
                    error(listener, new TimeoutError(e));
                } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
                    error(listener, new NoConnectionError(e));
                } else {
                    error(listener, new VolleyError(e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread before posting because reading it blocks,
                // and string() also closes it.
                final String body = response.body().string();
                // A non-2xx status becomes an error carrying the code and body, e.g. "HTTP 500:
                // ...", and a 2xx body goes to onResponse as raw text for the caller to parse.
                if (!response.isSuccessful()) {
                    error(listener, new VolleyError("HTTP " + response.code() + ": " + body));
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(body);
                    }
                });
            }
        });
    }

    /**
     * Every error path goes through here, so onError runs on the main thread.
     */
    private void error(final VolleyWrapper.IResponseListener listener, final VolleyError error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }
}
