package com.iflytek.mobilex.uniform.domain;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to the uniform server: the path it goes to, and its form fields, "method" and each
 * field of formData.
 */
public class RequestData {
    private String requestPath = "";
    private final Map<String, String> fields = new LinkedHashMap<>();

    /** formData may be null. */
    public static RequestData createRequestData(Context context, String method, JsonObject formData) {
        RequestData data = new RequestData();
        data.fields.put("method", method);
        if (formData != null) {
            for (Map.Entry<String, JsonElement> field : formData.entrySet()) {
                JsonElement value = field.getValue();
                data.fields.put(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return data;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
