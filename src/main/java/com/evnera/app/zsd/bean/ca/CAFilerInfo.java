/*
 * Groups six private identity, PIN and file-address strings, and declares no accessors or
 * constructor.
 */
package com.evnera.app.zsd.bean.ca;

public class CAFilerInfo {
    private String idCardNo;
    private String userName;
    private String mobileNo;
    private String userPIN;
    private String certPIN;
    private String fileAddress;
}
