package com.evnera.app.zsd.bean.ca;

/**
 * A CA call's outcome for the page: code, optional data, errorCode (-1 for none) and message
 * (null for none).
 */
public class BaseCAResponse<T> {
    private int code;
    private T data;
    private int errorCode;
    private String message;

    public BaseCAResponse(int code, T data, int errorCode, String message) {
        this.code = code;
        this.data = data;
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
