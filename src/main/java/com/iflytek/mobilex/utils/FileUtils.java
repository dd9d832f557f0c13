package com.iflytek.mobilex.utils;

import java.io.File;

public class FileUtils {
    /** The text after the last dot of the file name; "" when there is none. */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** True when there is no file at the path or it holds nothing. */
    public static boolean isEmptyFile(String path) {
        return path == null || new File(path).length() == 0;
    }
}
