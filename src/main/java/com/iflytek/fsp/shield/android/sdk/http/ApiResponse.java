/*
 * Holds one gateway response as plain mutable fields; ResponseUtil.parseToApiResponse fills them
 * from an OkHttp response.
 */
package com.iflytek.fsp.shield.android.sdk.http;

import java.util.Map;
import java.util.TreeMap;

/** A gateway response: status, message, headers (names looked up in any case) and body. */
public class ApiResponse {
    private int statusCode;
    private String message;
    /**
     * CASE_INSENSITIVE_ORDER makes get("content-type") find a header stored as "Content-Type"; a
     * later name differing only in case replaces the earlier value.
     */
    private Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private byte[] body;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        // Copies into the existing map instead of adopting the argument, so lookups stay
        // case-insensitive; null just empties it.
        this.headers.clear();
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Stored as given; ResponseUtil passes null when OkHttp gives no body.
     */
    public void setBody(byte[] body) {
        this.body = body;
    }
}
