package com.iflytek.fsp.shield.android.sdk.enums;

/** The HTTP method of an ApiRequest. */
public enum Method {
    POST
}
