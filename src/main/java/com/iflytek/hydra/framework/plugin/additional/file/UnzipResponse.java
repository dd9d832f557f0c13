package com.iflytek.hydra.framework.plugin.additional.file;

/** Progress of an unzip as the page gets it (JSON by field name); destPath once it is done. */
public class UnzipResponse {
    private float process;
    private String destPath;

    public void setProcess(float process) {
        this.process = process;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }
}
