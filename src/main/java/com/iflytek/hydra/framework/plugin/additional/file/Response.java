package com.iflytek.hydra.framework.plugin.additional.file;

import java.io.File;

/** One file choose found, as the page gets it (JSON by field name). */
public class Response {
    private String name;
    private String path;
    private long size;
    private long lastModified;
    private boolean directory;

    public Response(File file) {
        name = file.getName();
        path = file.getAbsolutePath();
        size = file.length();
        lastModified = file.lastModified();
        directory = file.isDirectory();
    }
}
