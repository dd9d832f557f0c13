package com.iflytek.fsp.shield.android.sdk.exception;

/** A failure inside the SDK that no callback reports, such as a response that cannot be decrypted. */
public class SdkClientException extends RuntimeException {
    public SdkClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
