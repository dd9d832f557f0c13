/*
 * Sends form posts with okhttp and turns each reply into a Result for a listener. A reply with a
 * 2xx status is parsed as JSON and handed to the caller's ResultParser. A transport error, an
 * error status, or an exception while reading or parsing becomes Result(NETWORK_ERROR, why). Each
 * path ends in a single Result, which is posted to the main thread.
 */
package cn.com.brivotia.mobile.android.net;

import android.os.Handler;
import android.os.Looper;

import cn.com.brivotia.mobile.android.result.Result;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Posts forms to the certificate server. The JSON reply goes through the caller's parser, and the
 * listener hears the Result on the main thread.
 */
public class RequestClient {
    /** No reply from the server, or one that is not JSON. */
    public static final String NETWORK_ERROR = "IE1004";

    private static RequestClient instance;
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lazy, synchronized singleton, so all callers share one client and one handler.
     */
    public static synchronized RequestClient getInstance() {
        if (instance == null) {
            instance = new RequestClient();
        }
        return instance;
    }

    public void post(String url, Map<String, String> params, final Result.ResultListener listener,
                     final Result.ResultParser parser) {
        FormBody.Builder form = new FormBody.Builder();
        // params must not be null: entrySet on null throws before any request is built.
        for (Map.Entry<String, String> e : params.entrySet()) {
            // FormBody refuses null values: a parameter without a value is left out
            if (e.getValue() != null) {
                form.add(e.getKey(), e.getValue());
            }
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(listener, new Result(NETWORK_ERROR, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Result result;
                try {
                    // A missing body gives "", which JSONObject rejects, so an empty reply ends as
                    // NETWORK_ERROR.
                    String body = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful()) {
                        result = new Result(NETWORK_ERROR, "HTTP " + response.code());
                    } else {
                        // The parser runs on okhttp's callback thread, not the main thread; only
                        // its Result crosses over.
                        result = parser.parseResult(new JSONObject(body));
                    }
                } catch (Exception e) {
                    // Catches every Exception, so a parser that throws also yields NETWORK_ERROR
                    // instead of leaving the listener unanswered.
                    result = new Result(NETWORK_ERROR, e.toString());
                } finally {
                    response.close();
                }
                // Delivered after the finally block, so the response is already closed when the
                // listener runs.
                deliver(listener, result);
            }
        });
    }

    private void deliver(final Result.ResultListener listener, final Result result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.handleResult(result);
            }
        });
    }
}
