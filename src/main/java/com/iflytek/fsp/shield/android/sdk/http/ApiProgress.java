package com.iflytek.fsp.shield.android.sdk.http;

/** How much of a response body has been read. */
public class ApiProgress {
    private final long bytesRead;
    private final long contentLength;

    public ApiProgress(long bytesRead, long contentLength) {
        this.bytesRead = bytesRead;
        this.contentLength = contentLength;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public long getContentLength() {
        return contentLength;
    }
}
