/*
 * Mutable pair of a file identifier and a signature string, with plain accessors that pass null
 * through unchanged.
 */
package com.evnera.app.zsd.bean.ca;

public class CASyncInfo {
    private String fileID;
    private String sign;

    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
