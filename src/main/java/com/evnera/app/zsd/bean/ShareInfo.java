/*
 * Serializable holder for three sharing credential strings that Gson fills from the app-info JSON
 * request in ApiService. The getters return each field as is, so any unset value comes back null.
 */
package com.evnera.app.zsd.bean;

import java.io.Serializable;

public class ShareInfo implements Serializable {
    private String app_id_wx;//微信APPID
    private String secret_id_wx;//微信Secret
    private String app_id_qq;//QQ ID

    public String getApp_id_wx() {
        return app_id_wx;
    }

    public void setApp_id_wx(String app_id_wx) {
        this.app_id_wx = app_id_wx;
    }

    public String getSecret_id_wx() {
        return secret_id_wx;
    }

    public void setSecret_id_wx(String secret_id_wx) {
        this.secret_id_wx = secret_id_wx;
    }



    public String getApp_id_qq() {
        return app_id_qq;
    }

    public void setApp_id_qq(String app_id_qq) {
        this.app_id_qq = app_id_qq;
    }
}
