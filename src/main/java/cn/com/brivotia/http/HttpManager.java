package cn.com.brivotia.http;

import cn.com.brivotia.http.impl.HttpRequest;

/**
 * Sends requests; each request's callbacks hear the outcome on the main thread.
 */
public interface HttpManager {
    void execute(HttpRequest request);
}
