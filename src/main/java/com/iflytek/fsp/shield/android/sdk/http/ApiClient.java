/*
 * Sends ApiRequest objects asynchronously through OkHttp and reports their results to an ICallback
 * on the main thread. api converts the request with RequestUtil and enqueues it. It then reads the
 * body in 1 KB chunks while posting progress, and posts onHttpDone followed by onSuccess, onFailed
 * or onException. All callbacks go through one main-looper Handler, so they run in the order they
 * were posted. Requests carry a tag that cancelRequestForTag matches against the client's queued
 * and running calls.
 */
package com.iflytek.fsp.shield.android.sdk.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.iflytek.fsp.shield.android.sdk.util.RequestUtil;
import com.iflytek.fsp.shield.android.sdk.util.ResponseUtil;
import com.iflytek.fsp.shield.android.sdk.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiClient
{
    private static final String TAG = ApiClient.class.getName();

    private static final long DEFAULT_CONN_TIMEOUT_MILLIS = 60 * 1000;
    private static final long DEFAULT_READ_TIMEOUT_MILLS = 60 * 1000;
    private static final long DEFAULT_WRITE_TIMEOUT_MILLS = 60 * 1000;


    /**
     * Handler bound to the main looper; every callback is posted through it, so callers can touch
     * UI and the posted order of progress, done and result events is kept.
     */
    private Handler mDelivery = new Handler(Looper.getMainLooper());

    private OkHttpClient okHttpClient = null;

    public ApiClient()
    {
        // All three timeouts are 60 seconds; a client passed to setOkHttpClient replaces this one
        // along with its own settings.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_CONN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_READ_TIMEOUT_MILLS, TimeUnit.MILLISECONDS)
                .writeTimeout(DEFAULT_WRITE_TIMEOUT_MILLS, TimeUnit.MILLISECONDS)
                .build();
    }


    public void api(final ApiRequest apiRequest, final ICallback callback, final Object tag)
    {
        // The tag is passed to RequestUtil; cancelRequestForTag later matches calls by their
        // request tag.
        final Request request = RequestUtil.parseToOkRequest(apiRequest, tag);
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // onHttpDone is posted before the exception, so callers see the end of the request
                // first.
                httpDone(apiRequest, callback);

                if (e != null)
                {
                    exception(apiRequest, callback, e);
                }
                else
                {
                    if (!call.isCanceled())
                        log("can not cancel request!");
                }
            }

            @Override
            public void onResponse(Call call, final Response response) {
                InputStream in = null;
                ByteArrayOutputStream out = null;
                byte[] buffer = new byte[1024];
                long total = 0;
                long len = 0;


                try {

                    // usual http ( Content-Length > 0 )
                    // else chunked
                    String transferEncoding = response.header("Transfer-Encoding");
                    // Only a Transfer-Encoding of exactly "chunked" counts as chunked; in that
                    // case no length is read and no progress is reported.
                    boolean isChunked = (Util.isNotEmptyString(transferEncoding) && transferEncoding.equals("chunked")) ? true : false;

                    if (!isChunked)
                    {
                        len = response.body().contentLength();
                    }

                    // For a non-2xx status the body is not streamed here; ResponseUtil builds the
                    // response, and onHttpDone then onFailed are posted.
                    if (!response.isSuccessful())
                    {
                        httpDone(apiRequest, callback);

                        ApiResponse apiResponse = ResponseUtil.parseToApiResponse(response);
                        failed(apiRequest, callback, apiResponse);
                        return;
                    }

                    in = response.body().byteStream();
                    // contentLength is -1 when the length is unknown
                    out = new ByteArrayOutputStream((int) Math.max(len, 0));
                    // len is reused as the count of bytes read per chunk; each chunk adds to total
                    // and posts progress against the full length, e.g. a 3000-byte body could give
                    // progress 1024, 2048, 3000 of 3000.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, (int) len);

                        if (!isChunked)
                        {
                            total += len;
                            downloadProgress(total, response.body().contentLength(), callback);
                        }
                    }

                    out.flush();

                    long contentLength = response.body().contentLength();
                    // If the stream ended short of the declared length, one last progress event
                    // with total equal to the length is posted so a progress display reaches its
                    // end.
                    if (!isChunked && total < contentLength) {
                        log("excepted: " + contentLength + " but only received: " + total);
                        downloadProgress(contentLength, contentLength, callback);
                    }

                    httpDone(apiRequest, callback);

                    // The collected bytes become the ApiResponse body; onHttpDone was queued first
                    // on the same Handler, so it runs before onSuccess.
                    ApiResponse apiResponse = ResponseUtil.parseToApiResponse(response, out.toByteArray());
                    success(apiRequest, callback, apiResponse);

                } catch (IOException ex) {
                    // On a read error onHttpDone is posted before onException, unless the non-2xx
                    // path above has posted it already.
                    if (response.isSuccessful())
                    {
                        httpDone(apiRequest, callback);
                    }
                    exception(apiRequest, callback, ex);
                } finally {
                    // The body and both streams are closed on every path, including the early
                    // return for a failed status.
                    response.body().close();
                    Util.closeQuietly(in);
                    Util.closeQuietly(out);
                }
            }
        });
    }

    public void cancelRequestForTag(Object tag)
    {
        // tag must not be null, since equals is called on it. Queued and running calls are both
        // scanned on the current client's dispatcher, so a call made through a client that
        // setOkHttpClient has since replaced is not found.
        for (Call call: okHttpClient.dispatcher().queuedCalls())
        {
            if (tag.equals(call.request().tag()))
            {
                call.cancel();
                log("cancel queued call tag =" + tag);
            }
        }

        for (Call call: okHttpClient.dispatcher().runningCalls())
        {
            if (tag.equals(call.request().tag()))
            {
                call.cancel();
                log("cancel running call tag =" + tag);
            }
        }
    }

    // 回调到主线程中, 有进度时回调
    private void downloadProgress(final long total, final long contentLength, final ICallback callback)
    {
        // The progress object is built on the OkHttp thread and handed to the main thread; a null
        // callback makes every posted event a no-op.
        final ApiProgress apiProgress = new ApiProgress(total ,contentLength);
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                {
                    log("do downloadProgress");
                    callback.onDownloadProgress(apiProgress);
                }
            }
        });
    }

    // 回调到主线程中, 无论请求成功与否，当请求结束时回调
    private void httpDone(final ApiRequest apiRequest, final ICallback callback)
    {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                {
                    log("do onHttpDone");
                    callback.onHttpDone();
                }
            }
        });
    }

    // 回调到主线程中, 请求状态码正常时回调
    private void success(final ApiRequest apiRequest, final ICallback callback, final ApiResponse apiResponse)
    {
        mDelivery.post(new Runnable() {
              @Override
              public void run() {
                  if (callback != null)
                  {
                      log("do onSuccess");
                      callback.onSuccess(apiResponse);
                  }
              }
          });
    }

    // 回调到主线程中, 请求状态码非2xx时回调
    private void failed(final ApiRequest apiRequest, final ICallback callback, final ApiResponse apiResponse)
    {
        mDelivery.post(new Runnable() {
              @Override
              public void run() {
                  if (callback != null)
                  {
                      log("do onFailed");
                      callback.onFailed(apiResponse);
                  }
              }
          });
    }

    // 回调到主线程中, 请求异常时回调
    private void exception(final ApiRequest apiRequest, final ICallback callback, final Exception e)
    {
        mDelivery.post(new Runnable() {
                @Override
                public void run() {
                if (callback != null)
                {
                    log("do onException");
                    callback.onException(e);
                }
                }
        });
    }

    private void log(String msg)
    {
        Log.d(TAG, msg);
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Replacing the client affects only later calls to api and cancelRequestForTag; calls already
     * enqueued stay on the old client.
     */
    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }


}
