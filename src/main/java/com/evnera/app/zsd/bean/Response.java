package com.evnera.app.zsd.bean;

import java.io.Serializable;

/**
 * The portal's plain reply: code 1000 means success, msg says why otherwise.
 */
public class Response implements Serializable {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
