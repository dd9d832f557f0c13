package com.evnera.app.zsd.bean.ca;

/**
 * One file of a batch to sign, as the page sends it: its id and its address on the portal.
 */
public class CASignInfo {
    private String fileID;
    private String fileAddress;

    public String getFileID() {
        return fileID;
    }

    public String getFileAddress() {
        return fileAddress;
    }
}
