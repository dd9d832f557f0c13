package com.evnera.app.zsd.bean.ca;

import cn.com.brivotia.mobile.android.cert.InfosecCert;

/**
 * A response whose data is an InfosecCert; every field passes straight to BaseCAResponse.
 */
public class CACertInfo extends BaseCAResponse<InfosecCert> {
    public CACertInfo(int error_code, InfosecCert data, int error_status, String error_msg) {
        super(error_code, data, error_status, error_msg);
    }
}
