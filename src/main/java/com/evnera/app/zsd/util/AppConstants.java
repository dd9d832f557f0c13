/*
 * Shared constants: activity request codes, intent extra keys, file type codes read by
 * AppStorage.getFilePath, and the action code ActionSheetDialog sends for its picture row.
 */
package com.evnera.app.zsd.util;

public class AppConstants {
    public static int REQUEST_CODE_CAMERA = 1000;
    public static int REQUEST_CODE_ALBUM = 1001;

    public static String PARAM_KEY = "zsdParam";
    public static String SESSION_ID_KEY = "sessionId";

    public static int NONE = 0;

    public static int FILE_TYPE_IMAGE = 1;
    public static int FILE_TYPE_PDF = 10;
    public static int FILE_TYPE_TEXT = 11;
    public static int FILE_TYPE_OFFICE = 12;
    public static int FILE_TYPE_OTHER = 13;

    public static int ACTION_PICTURE = 100;
}
