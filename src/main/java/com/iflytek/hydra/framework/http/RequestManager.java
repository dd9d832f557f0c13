/*
 * Provides one process-wide OkHttp client for GET, form POST and multipart upload calls, in
 * asynchronous and blocking forms. Asynchronous calls read the whole response body on OkHttp's
 * thread and then post onSuccess or onFail to the main looper through mHandler, so init must be
 * called before any asynchronous request completes. Upload progress flows from ProgressRequestBody
 * through progressCallBack to the same main-thread handler. Since failCallBack and successCallBack
 * accept a ProgressCallback, that type is also a RequestCallback.
 */
package com.iflytek.hydra.framework.http;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.iflytek.logger.UnicLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestManager {
    private static final String TAG = RequestManager.class.getSimpleName();
    private static volatile RequestManager mInstance;
    public static final MediaType MEDIA_TYPE_MULTIPART = MediaType.parse("multipart/form-data");

    private RequestManager() {
    }

    /**
     * Double-checked locking; the volatile field ensures a thread that sees a non-null instance
     * sees it fully constructed.
     */
    public static RequestManager getInstance() {
        if (mInstance == null) {
            synchronized (RequestManager.class) {
                if (mInstance == null)
                    mInstance = new RequestManager();
            }
        }

        return mInstance;
    }

    /**
     * Default timeouts are 10 s to connect and to read and 30 s to write; setOkHttpClient replaces
     * the whole client.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient().newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS).build();
    private Handler mHandler;

    /**
     * Binds callbacks to the context's main looper; without this call mHandler is null and posting
     * a result throws.
     */
    public void init(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void setOkHttpClient(OkHttpClient okHttpClient) {
        if (okHttpClient == null) {
            throw new IllegalStateException("please set a non-null okHttpClient");
        }

        this.mOkHttpClient = okHttpClient;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    public Call httpGet(String url, Map<String, Object> params, final RequestCallback callBack) {
        StringBuilder urlParams = new StringBuilder();
        int index = 0;
        if (params != null) {
            for (String key : params.keySet()) {
                if (index > 0) {
                    urlParams.append("&");
                }

                urlParams.append(String.format("%s=%s", key, String.valueOf(params.get(key))));
                index += 1;
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(url).append("?").append(urlParams);
        String getUrl = stringBuilder.toString();

        Call newCall = null;

        try {
            Request request = new Request.Builder().url(getUrl).build();
            newCall = mOkHttpClient.newCall(request);
            newCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    UnicLog.e(TAG, e.toString());
                    failCallBack(e.getMessage(), callBack);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A non-2xx response passes its body text to onFail instead of an error
                    // message.
                    String string = response.body().string();

                    if (response.isSuccessful()) {
                        successCallBack(string, callBack);

                    } else {
                        failCallBack(string, callBack);
                    }
                }
            });
        } catch (Exception e) {
            UnicLog.e(TAG, e.toString());
            failCallBack(e.getMessage(), callBack);
            return null;
        }

        return newCall;
    }


    /**
     * Builds the URL exactly as httpGet does and blocks on execute; the caller owns the returned
     * Response and must close it.
     */
    public Response syncHttpGet(String url, Map<String, Object> params) throws IOException {
        StringBuilder urlParams = new StringBuilder();
        int index = 0;
        if (params != null) {
            for (String key : params.keySet()) {
                if (index > 0) {
                    urlParams.append("&");
                }

                urlParams.append(String.format("%s=%s", key, String.valueOf(params.get(key))));
                index += 1;
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(url).append("?").append(urlParams);
        String getUrl = stringBuilder.toString();

        Request request = new Request.Builder().url(getUrl).build();
        Call call = mOkHttpClient.newCall(request);
        return call.execute();
    }

    /**
     * params must be non-null with non-null values, since each value's toString goes into the
     * form. A null map or value throws before the try block, so it is not turned into onFail.
     */
    public Call httpPost(String url, Map<String, Object> params, final RequestCallback callBack) {
        FormBody.Builder builder = new FormBody.Builder();

        for (String key : params.keySet()) {
            builder.add(key, params.get(key).toString());
        }

        final RequestBody requestBody = builder.build();

        Call newCall = null;

        try {
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            newCall = mOkHttpClient.newCall(request);
            newCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    UnicLog.e(TAG, e.toString());
                    failCallBack(e.getMessage(), callBack);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String string = response.body().string();

                    if (response.isSuccessful()) {
                        successCallBack(string, callBack);

                    } else {
                        failCallBack(string, callBack);
                    }
                }
            });

        } catch (Exception e) {
            UnicLog.e(TAG, e.toString());
            failCallBack(e.getMessage(), callBack);
            return null;
        }

        return newCall;
    }

    public Response syncHttpPost(String url, Map<String, Object> params) throws IOException {
        FormBody.Builder builder = new FormBody.Builder();

        for (String key : params.keySet()) {
            builder.add(key, params.get(key).toString());
        }

        final RequestBody requestBody = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        Call newCall = mOkHttpClient.newCall(request);
        return newCall.execute();
    }

    /**
     * The file part is named uploadName and typed application/octet-stream. A missing file makes
     * FileInputStream throw inside the try, which posts onFail and returns null. The per-call
     * client from newBuilder shares the configured client's settings.
     */
    public Call httpUpload(String url, Map<String, Object> params, final String uploadName, final File file, final ProgressCallback callBack) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        for (String key : params.keySet()) {
            builder.addFormDataPart(key, params.get(key).toString());
        }

        Call newCall = null;
        try {
            builder.addFormDataPart(uploadName, file.getName(), createProgressRequestBody(MediaType.parse("application/octet-stream"), file, callBack));
            RequestBody body = builder.build();
            Request request = new Request.Builder().url(url).post(body).build();
            OkHttpClient okHttpClient = mOkHttpClient.newBuilder().build();
            newCall = okHttpClient.newCall(request);
            newCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, e.toString());
                    failCallBack(e.getMessage(), callBack);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String string = response.body().string();

                    if (response.isSuccessful()) {
                        successCallBack(string, callBack);

                    } else {
                        failCallBack(string, callBack);
                    }
                }
            });

        } catch (Exception e) {
            UnicLog.e(TAG, e.toString());
            failCallBack(e.getMessage(), callBack);
        }

        return newCall;
    }

    private RequestBody createProgressRequestBody(final MediaType mediaType, final File file, final ProgressCallback callBack) throws FileNotFoundException {
        return new ProgressRequestBody(new FileInputStream(file), mediaType, 0, new ProgressRequestBody.ProgressListener() {
            @Override
            public void transferred(long totalBytesRead) {
                // Reports the file's full length as the total alongside the cumulative bytes
                // written, both posted to the main thread.
                progressCallBack(file.length(), totalBytesRead, callBack);
            }
        });
    }

    /**
     * Only builds the multipart request; the returned Call has not been executed or enqueued,
     * which is left to the caller.
     */
    public Call syncHttpUpLoad(String url, Map<String, Object> params, final String fileKey, String fileName, RequestBody fileBody) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        for (String key : params.keySet()) {
            builder.addFormDataPart(key, params.get(key).toString());
        }

        builder.addFormDataPart(fileKey,fileName,fileBody);

        RequestBody body = builder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        return mOkHttpClient.newCall(request);
    }

    /**
     * Posting to the main looper moves callback work off the OkHttp thread; a null callback is
     * checked on the main thread and skipped.
     */
    private void successCallBack(final String response, final RequestCallback callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onSuccess(response);
                }
            }
        });

    }

    private void failCallBack(final String errMsg, final RequestCallback callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onFail(errMsg);
                }
            }
        });
    }

    private void progressCallBack(final long total, final long progress, final ProgressCallback callBack) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onProgress(total, progress);
                }
            }
        });
    }
}
