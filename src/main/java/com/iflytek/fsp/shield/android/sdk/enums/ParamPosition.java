package com.iflytek.fsp.shield.android.sdk.enums;

/** Where ApiRequest.addParam puts a parameter: MULTIFORM, a part of a multipart/form-data body. */
public enum ParamPosition {
    MULTIFORM
}
