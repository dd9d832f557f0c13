package com.iflytek.fsp.shield.android.sdk.http;

import com.iflytek.fsp.shield.android.sdk.enums.Method;
import com.iflytek.fsp.shield.android.sdk.enums.ParamPosition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request to a service behind the gateway: scheme ("HTTP" or "HTTPS"), method, path, authType
 * (1: the request and its response are encrypted) and the id of the service group; BaseApp fills
 * in host and port, RequestUtil adds the signing headers.
 */
public class ApiRequest {
    private final String scheme;
    private final Method method;
    private final String path;
    private final int authType;
    private final String groupId;
    private String host;
    private int port;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> formParams = new LinkedHashMap<>();
    /** The multipart/form-data parts in order: each a name with a String or a MultipartFile. */
    private final List<Object[]> multiParams = new ArrayList<>();

    public ApiRequest(String scheme, Method method, String path, int authType, String groupId) {
        this.scheme = scheme;
        this.method = method;
        this.path = path;
        this.authType = authType;
        this.groupId = groupId;
    }

    public void setFormParams(Map<String, String> formParams) {
        this.formParams.clear();
        if (formParams != null) {
            this.formParams.putAll(formParams);
        }
    }

    /**
     * Adds a part (a String or a MultipartFile) at the position; a null value is left out unless
     * the parameter is required.
     */
    public void addParam(String name, Object value, ParamPosition position, boolean required) {
        if (value == null) {
            if (required) {
                throw new IllegalArgumentException(name + " is required");
            }
            return;
        }
        multiParams.add(new Object[]{name, value});
    }

    public String getScheme() {
        return scheme;
    }

    public Method getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public int getAuthType() {
        return authType;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getFormParams() {
        return formParams;
    }

    public List<Object[]> getMultiParams() {
        return multiParams;
    }
}
