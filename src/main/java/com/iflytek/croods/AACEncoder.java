package com.iflytek.croods;

/**
 * AAC-LC encoder of 16-bit little-endian PCM (native library "aacencoder"): each encode gives the
 * ADTS frames that are ready, so their concatenation is a playable .aac file.
 */
public class AACEncoder {
    static {
        System.loadLibrary("aacencoder");
    }

    /** Samples per channel that one encode takes; set by open. */
    public int inputSamples;

    private long mHandle;

    /** Throws IllegalArgumentException when the encoder cannot run at this rate. */
    public long open(int sampleRate, int channels) {
        mHandle = nativeOpen(sampleRate, channels);
        return mHandle;
    }

    public native byte[] encode(long handle, byte[] pcm, int len);

    /** Closes the encoder this object opened; any other handle, or a second close, is ignored. */
    public void close(long handle) {
        if (handle != 0 && handle == mHandle) {
            nativeClose(handle);
            mHandle = 0;
        }
    }

    private native long nativeOpen(int sampleRate, int channels);

    private native void nativeClose(long handle);
}
