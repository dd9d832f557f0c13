/*
 * Gson fills success, message and data from the server's JSON by field name, and the getters only
 * read them back.
 */
package com.iflytek.mobilex.uniform.domain;

import com.google.gson.JsonElement;

/** The uniform server's answer: {"success":..,"message":..,"data":..}. */
public class ResponseData {
    private boolean success;
    private String message;
    private JsonElement data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getData() {
        return data;
    }
}
