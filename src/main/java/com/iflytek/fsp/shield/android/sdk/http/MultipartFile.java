package com.iflytek.fsp.shield.android.sdk.http;

import java.io.File;
import java.net.URLConnection;

/** A file sent as a part of a multipart/form-data request, with the content type its name gives. */
public class MultipartFile {
    private final File file;

    public MultipartFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getContentType() {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }
}
