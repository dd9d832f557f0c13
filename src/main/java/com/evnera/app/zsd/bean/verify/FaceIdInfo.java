/*
 * Holds one reply's fields with a getter for each and no setters, so the values come only from
 * whatever fills the fields directly. Only getIdNo turns a missing value into an empty string; the
 * other getters return null, or 0 for code, when the field was unset.
 */
package com.evnera.app.zsd.bean.verify;

import java.io.Serializable;

/**
 * The portal's def/user/getFaceId reply: the WeBank order and signature for one face check.
 */
public class FaceIdInfo implements Serializable {
    private int code;
    private String msg;
    private String errorMsg;
    private String orderNo;
    private String openApiAppId;
    private String openApiAppVersion;
    private String openApiNonce;
    private String openApiUserId;
    private String openApiSign;
    private String faceId;
    private String idNo;
    private String keyLicence;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getOpenApiAppId() {
        return openApiAppId;
    }

    public String getOpenApiAppVersion() {
        return openApiAppVersion;
    }

    public String getOpenApiNonce() {
        return openApiNonce;
    }

    public String getOpenApiUserId() {
        return openApiUserId;
    }

    public String getOpenApiSign() {
        return openApiSign;
    }

    public String getFaceId() {
        return faceId;
    }

    /**
     * Callers can use the id number without a null check, unlike the other string getters, which
     * give null when the reply lacked the field.
     */
    public String getIdNo() {
        return idNo == null ? "" : idNo;
    }

    public String getKeyLicence() {
        return keyLicence;
    }
}
