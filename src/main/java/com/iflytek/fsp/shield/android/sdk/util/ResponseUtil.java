/*
 * Copies an OkHttp Response into an ApiResponse: status code, reason message, each header name and
 * the body bytes.
 */
package com.iflytek.fsp.shield.android.sdk.util;

import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class ResponseUtil {
    /** The response with its body read here (for responses the client does not stream). */
    public static ApiResponse parseToApiResponse(Response response) throws IOException {
        ResponseBody body = response.body();
        // bytes() reads the whole body into memory; a missing body becomes a null body.
        return parseToApiResponse(response, body == null ? null : body.bytes());
    }

    public static ApiResponse parseToApiResponse(Response response, byte[] body) {
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setStatusCode(response.code());
        apiResponse.setMessage(response.message());
        for (String name : response.headers().names()) {
            // For a repeated header, header(name) returns only its last value, so earlier values
            // are lost.
            apiResponse.getHeaders().put(name, response.header(name));
        }
        apiResponse.setBody(body);
        return apiResponse;
    }
}
