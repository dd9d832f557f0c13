package cn.com.brivotia.http.impl;

import cn.com.brivotia.http.HttpCallback;

import java.util.Map;

/**
 * A request with form parameters (getParams()): sent as a query for GET, as a form for POST.
 */
public class HttpRequest {
    public static final int GET = 0;
    public static final int POST = 1;

    private int method;
    private final String url;
    final HttpCallback.SuccessCallback<String> success;
    final HttpCallback.FailureCallback failure;

    public HttpRequest(int method, String url, HttpCallback.SuccessCallback<String> success,
                       HttpCallback.FailureCallback failure) {
        this.method = method;
        this.url = url;
        this.success = success;
        this.failure = failure;
    }

    /** GET or POST, as the number or as its name ("get", "post"). */
    public void setMethod(Object method) {
        if (method instanceof Number) {
            this.method = ((Number) method).intValue();
        } else {
            this.method = "get".equalsIgnoreCase(String.valueOf(method)) ? GET : POST;
        }
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    protected Map<String, String> getParams() {
        return null;
    }
}
