/*
 * Builds an HttpManager that turns an HttpRequest into an okhttp call and reports the outcome on
 * the main thread. GET parameters go into the URL query, and every other method number becomes a
 * form POST. The call is enqueued on okhttp's own threads. Each outcome is posted through one
 * main-thread Handler to the request's success or failure callback: an unparsable URL, a transport
 * error, a non-2xx status or a body. Failures are typed by ResponseError.Kind.
 */
package cn.com.brivotia.http.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.com.brivotia.http.HttpManager;
import cn.com.brivotia.http.ResponseError;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Makes the HttpManager: okhttp underneath, callbacks on the main thread.
 */
public class HttpManagerFactory {
    /**
     * One client is shared by every manager that create returns: 15 s to connect and 30 s per
     * read. A stalled read raises SocketTimeoutException, which is reported as TIMEOUT.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Bound to the main looper, so callbacks land on the UI thread whichever thread ran the call.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpManager create(Context context) {
        return new HttpManager() {
            @Override
            public void execute(final HttpRequest request) {
                HttpUrl url = HttpUrl.parse(request.getUrl());
                // HttpUrl.parse yields null for text it cannot read as an http or https URL. Even
                // this failure goes through the Handler, so it never reaches the callback from
                // inside execute.
                if (url == null) {
                    fail(request, new ResponseError(ResponseError.Kind.NETWORK, "bad url " + request.getUrl()));
                    return;
                }
                Map<String, String> params = request.getParams();
                Request.Builder builder = new Request.Builder();
                // Any method number except GET is sent as POST, so a request whose method is 1, 2
                // or any other value is posted as a form.
                if (request.getMethod() == HttpRequest.GET) {
                    HttpUrl.Builder query = url.newBuilder();
                    if (params != null) {
                        for (Map.Entry<String, String> e : params.entrySet()) {
                            query.addQueryParameter(e.getKey(), e.getValue());
                        }
                    }
                    builder.url(query.build());
                } else {
                    FormBody.Builder form = new FormBody.Builder();
                    if (params != null) {
                        for (Map.Entry<String, String> e : params.entrySet()) {
                            // Null values are left out of the form.
                            if (e.getValue() != null) {
                                form.add(e.getKey(), e.getValue());
                            }
                        }
                    }
                    builder.url(url).post(form.build());
                }
                client.newCall(builder.build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        fail(request, new ResponseError(e instanceof SocketTimeoutException
                                ? ResponseError.Kind.TIMEOUT : ResponseError.Kind.NETWORK, e.toString()));
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // The body is read before the status check. An IOException while
                            // reading falls to the catch and is reported like a transport failure.
                            final String body = response.body() == null ? "" : response.body().string();
                            if (!response.isSuccessful()) {
                                fail(request, new ResponseError(ResponseError.Kind.SERVER, "HTTP " + response.code()));
                                return;
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    request.success.onSuccess(body);
                                }
                            });
                        } catch (IOException e) {
                            // Reuses onFailure, so a read timeout becomes TIMEOUT and any other
                            // read error becomes NETWORK.
                            onFailure(call, e);
                        } finally {
                            // Closes the response on every path, including after a failure or a
                            // read error.
                            response.close();
                        }
                    }
                });
            }
        };
    }

    private static void fail(final HttpRequest request, final ResponseError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                request.failure.onFailure(error);
            }
        });
    }
}
