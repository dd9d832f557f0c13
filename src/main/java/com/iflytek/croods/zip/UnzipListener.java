/*
 * Reports an unzip run: its start, percent progress, destination path on success, or failure.
 */
package com.iflytek.croods.zip;

public interface UnzipListener {
    void start();

    /** Percent done, 0 to 99. */
    void progress(int process);

    void success(String desPath);

    void fail();
}
