/*
 * Builds one shared OkHttp client and turns ApiService into a live Retrofit implementation on top
 * of it. Each request first passes a logging interceptor that masks session_id values. It then
 * passes an interceptor that swaps scheme, host and port according to a url_name header while
 * keeping the path and query. Callers go through getInstance() and then createApiService(); each
 * createApiService call builds a new Retrofit object over the same client.
 */
package com.evnera.app.zsd.retrofit.client;

import android.util.Log;

import com.evnera.app.zsd.retrofit.converter.NullableResponseConverterFactory;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private static RetrofitClient instance;
    /**
     * Built once in the constructor and shared by every ApiService that createApiService makes.
     */
    OkHttpClient okHttpClient = null;

    private RetrofitClient() {
        initClient();
    }

    /**
     * Lazy singleton: the first call runs the constructor, which builds the OkHttp client; later
     * calls return that same object.
     */
    public static RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    private void initClient() {
        okHttpClient = createClientBuilder().build();
    }

    private OkHttpClient.Builder createClientBuilder() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            // The regex replaces each session_id value up to the next ampersand or whitespace,
            // e.g. ?session_id=abc&type=1 is logged as ?session_id=***&type=1.
            @Override
            public void log(String message) {
                //日志中隐藏session_id
                Log.d("RetrofitLog", "retrofitBack = " + message.replaceAll("session_id=[^&\\s]*", "session_id=***"));
            }
        });
        //loggingInterceptor日志拦截器有4个日志级别,以下是4个级别的介绍,根据需要设置不同的级别
        //NONE：不记录信息
        //BASIC：记录请求方法、请求URL、返回状态码、执行时间
        //HEADERS：记录BASIC级别信息的同时记录请求头和响应头
        //BODY：记录HEADERS级别的信息，同时记录请求和响应的消息体。
        // Bodies hold identity and signature data: logged only when RetrofitLog is loggable at DEBUG.
        loggingInterceptor.setLevel(Log.isLoggable("RetrofitLog", Log.DEBUG)
                ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.BASIC);
        //create okhttp
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(new Interceptor() {
                    // Added after the logger, so the logs show the URL and the url_name header as
                    // they were before this rewrite.
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        Request.Builder requestBuilder = request.newBuilder();
                        List<String> headerValues = request.headers("url_name");
                        // Only the first url_name value counts, and the header is removed so it
                        // never reaches the server.
                        if (headerValues != null && headerValues.size() > 0) {
                            requestBuilder.removeHeader("url_name");
                            HttpUrl oldUrl  = request.url();
                            HttpUrl newBaseUrl = null;
                            String baseUrlName = headerValues.get(0);
                            if ("sign".equals(baseUrlName)) {
                                newBaseUrl = HttpUrl.parse(ApiConfig.signUrl);
                            } else if ("faceId".equals(baseUrlName)) {
                                newBaseUrl = HttpUrl.parse(ApiConfig.faceIdUrl);
                            } else if ("app".equals(baseUrlName)) {
                                newBaseUrl = HttpUrl.parse(ApiConfig.appUrl);
                            } else {
                                // An unknown name keeps the old URL, so the rewrite below changes
                                // nothing, but the header is still dropped.
                                newBaseUrl = oldUrl;
                            }

                            // Only scheme, host and port come from the chosen base, and any path
                            // in it is ignored. For example, a request built on appUrl with the
                            // sign header goes to signUrl's host but keeps the /wst-app/ path
                            // prefix that Retrofit already added.
                            HttpUrl newFullUrl = oldUrl.newBuilder()
                                    .scheme(newBaseUrl.scheme())
                                    .host(newBaseUrl.host())
                                    .port(newBaseUrl.port())
                                    .build();
                            return chain.proceed(requestBuilder.url(newFullUrl).build());
                        }
                        // Requests without the header pass through unchanged.
                        return chain.proceed(request);
                    }
                })
                .retryOnConnectionFailure(true)
                .readTimeout(15L, TimeUnit.SECONDS)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS);
        //设置失败自动重连
        clientBuilder.retryOnConnectionFailure(true);
        // Connect, read and write timeouts are each fixed at 15 seconds in this builder.
        return clientBuilder;
    }

    /**
     * Converter order matters: the nullable factory is asked first and hands non-empty bodies to
     * Gson, which accepts any type and so has to come after it.
     */
    public ApiService createApiService() {
           return new  Retrofit.Builder()
                    .baseUrl(ApiConfig.appUrl)
                    .client(okHttpClient)
                    .addConverterFactory(new NullableResponseConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
    }
}
