package com.iflytek.mobilex.uniform;

/** How far an upload is, on the main thread: the part of all its files' bytes sent, 0 to 1. */
public interface IProgressListener {
    void onProgress(double progress);
}
