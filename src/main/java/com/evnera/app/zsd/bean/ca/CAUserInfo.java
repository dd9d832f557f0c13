/*
 * Serializable holder of a user's ID card number, name, mobile number and certificate PIN. Each
 * getter maps a null field to an empty string, so callers never get null from it, while the
 * setters store whatever they are given.
 */
package com.evnera.app.zsd.bean.ca;

import java.io.Serializable;

public class CAUserInfo implements Serializable {
    private String idCardNo;
    private String userName;
    private String mobileNo;
    private String certPIN;

    public String getIdCardNo() {
        return idCardNo == null ? "" : idCardNo;
    }

    public void setIdCardNo(String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public String getUserName() {
        return userName == null ? "" : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMobileNo() {
        return mobileNo == null ? "" : mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    /**
     * The PIN is a plain String field, so it is serialized along with the rest of the object.
     */
    public String getCertPIN() {
        return certPIN == null ? "" : certPIN;
    }

    public void setCertPIN(String certPIN) {
        this.certPIN = certPIN;
    }
}
