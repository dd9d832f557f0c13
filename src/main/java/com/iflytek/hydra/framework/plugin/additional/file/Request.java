package com.iflytek.hydra.framework.plugin.additional.file;

import android.os.Environment;

/** What choose lists, from the page's parameters: files under rootDir whose names match regular. */
public class Request {
    private String rootDir = Environment.getExternalStorageDirectory().getPath();
    /** A regular expression found in the name; "" matches every name. */
    private String regular = "";
    /** Also in the folders below rootDir. */
    private boolean recursive;

    public String getRootDir() {
        return rootDir;
    }

    public String getRegular() {
        return regular;
    }

    public boolean isRecursive() {
        return recursive;
    }
}
