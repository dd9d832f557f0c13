package com.iflytek.hydra.framework.utils;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class UriUtil {
    /** A cross URL names a local file for the page: hydra-file:///sdcard/a.png. */
    private static final String CROSS_PREFIX = "hydra-file://";
    private static final String FILE_PREFIX = "file://";
    private static final String ASSET_PREFIX = "file:///android_asset/";

    public static class OpenForReadResult {
        public String mimeType;
        public InputStream inputStream;
    }

    /** The file URL of a cross URL; any other URL as it is. */
    public static String fromCrossURL(String url) {
        if (url != null && url.startsWith(CROSS_PREFIX)) {
            return FILE_PREFIX + url.substring(CROSS_PREFIX.length());
        }
        return url;
    }

    /** The file path of a cross URL or file URL; any other text as it is. */
    public static String toNativeString(String url) {
        String file = fromCrossURL(url);
        if (file != null && file.startsWith(FILE_PREFIX)) {
            return Uri.parse(file).getPath();
        }
        return file;
    }

    /** Opens a file URL, or an asset by its file:///android_asset/ URL. */
    public static OpenForReadResult openForRead(Context context, String url) throws IOException {
        OpenForReadResult result = new OpenForReadResult();
        result.mimeType = URLConnection.guessContentTypeFromName(url);
        if (url.startsWith(ASSET_PREFIX)) {
            result.inputStream = context.getAssets().open(url.substring(ASSET_PREFIX.length()));
        } else if (url.startsWith(FILE_PREFIX)) {
            result.inputStream = new FileInputStream(url.substring(FILE_PREFIX.length()));
        } else {
            throw new IOException("Cannot open " + url);
        }
        return result;
    }
}
