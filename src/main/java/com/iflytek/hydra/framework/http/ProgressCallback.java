package com.iflytek.hydra.framework.http;

/**
 * An upload's answer, with its progress: bytes sent of the file's total.
 */
public interface ProgressCallback extends RequestCallback {
    void onProgress(long total, long progress);
}
