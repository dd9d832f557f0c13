/*
 * Response type for an InfosecCert payload that passes all four arguments unchanged to the base
 * constructor.
 */
package com.evnera.app.zsd.bean.ca;

import cn.com.brivotia.mobile.android.cert.InfosecCert;

public class CACertInfo extends BaseCAResponse<InfosecCert> {
    public CACertInfo(int code, InfosecCert data, int errorCode, String message) {
        super(code, data, errorCode, message);
    }
}
