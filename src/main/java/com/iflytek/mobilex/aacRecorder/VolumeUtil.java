package com.iflytek.mobilex.aacRecorder;

public class VolumeUtil {
    /**
     * The loudness of 16-bit little-endian PCM, 0 (silence) to 30: its mean power in decibels
     * (0 to about 90 for full scale), divided by 3.
     */
    public static int computeVolume(byte[] pcm, int len) {
        int samples = len / 2;
        if (samples <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += sample * sample;
        }
        double decibels = 10 * Math.log10(sum / samples);
        return (int) Math.max(0, Math.min(30, decibels / 3));
    }
}
