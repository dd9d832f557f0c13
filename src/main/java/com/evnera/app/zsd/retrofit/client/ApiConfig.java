/*
 * Static, reassignable base URLs and timeout; the URL interceptor reads the URLs again on every
 * request.
 */
package com.evnera.app.zsd.retrofit.client;

public class ApiConfig {
    public static long timeoutSeconds = 60;
    public static String appUrl = "https://portal.example/wst-app/";
    public static String signUrl = "https://ida.webank.com/";
    public static String faceIdUrl = "https://idasc.webank.com/";

}
