package com.evnera.app.zsd.service;

/**
 * What FileDownloader reports, always on the main thread: onPrepare once before the download, then
 * either onSuccess with the saved file's path or onFailed.
 */
public interface DownloadListener {
    void onPrepare();

    void onSuccess(String path);

    void onFailed(Throwable e);
}
