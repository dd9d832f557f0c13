package com.evnera.app.zsd.bean.ca;

/**
 * One signature for the portal's def/user/synCa: the Base64 certificate, the signed data (the
 * file's MD5 hex), the Base64 signature and the user id. Gson writes the fields under these names.
 */
public class CABGInfo {
    private String cert;
    private String data;
    private String sign;
    private String user_id;

    public void setCert(String cert) {
        this.cert = cert;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
