/*
 * Singleton that picks one base directory for app files and builds file paths beneath it. The
 * first getInstance call fixes the directory: the external app Documents folder when external
 * storage is mounted, otherwise the internal cache. Later calls ignore their argument.
 */
package com.evnera.app.zsd.util;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;

// Manages where app files are stored
public class AppStorage {
    private File baseDir;

    private static AppStorage instance;

    public static AppStorage getInstance(Application application) {
        if (instance == null) {
            instance = new AppStorage(application.getApplicationContext());
        }
        return instance;
    }

    private AppStorage (Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        } else {
            baseDir = context.getCacheDir();
        }
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
    }

    /**
     * Example: with base "/base" and fileName "a.docx", FILE_TYPE_OFFICE gives
     * "/base/office/a.docx" and any other type gives "/base/a.docx".
     */
    public String getFilePath(int type, String fileName) {
        String path = getBaseDir().getAbsolutePath();
        // FILE_TYPE_OFFICE goes into an "office/" subdirectory, which is created when missing.
        if (type == AppConstants.FILE_TYPE_OFFICE) {
            path += "/office/";
        } else {
            path += "/";
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        path += fileName;
        return path;
    }

    public File getBaseDir() {
        return baseDir;
    }
}
