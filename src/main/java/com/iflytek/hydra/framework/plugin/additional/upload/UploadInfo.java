package com.iflytek.hydra.framework.plugin.additional.upload;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The files of an upload by field, and the first file that cannot go: state 0 all can go, 1 a
 * file does not exist, 2 a file is over the size limit; the error message is that file's path.
 */
public class UploadInfo {
    private final Map<String, List<File>> files = new LinkedHashMap<>();
    private int infoState = 0;
    private String errorMsg;

    public Map<String, List<File>> getFiles() {
        return files;
    }

    public int getInfoState() {
        return infoState;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void notExist(String path) {
        refuse(1, path);
    }

    public void overSize(String path) {
        refuse(2, path);
    }

    private void refuse(int state, String path) {
        if (infoState == 0) {
            infoState = state;
            errorMsg = path;
        }
    }

    public void addFiles(String key, List<File> list) {
        files.put(key, list);
    }
}
