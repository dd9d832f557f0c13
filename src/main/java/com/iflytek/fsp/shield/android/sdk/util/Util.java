/*
 * Small helpers that tolerate null: emptiness checks that treat null as empty, and a close that
 * skips null and swallows IOException.
 */
package com.iflytek.fsp.shield.android.sdk.util;

import java.io.Closeable;
import java.io.IOException;

public class Util {
    public static boolean isNotEmptyString(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean isNotEmptyArray(byte[] array) {
        return array != null && array.length > 0;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
