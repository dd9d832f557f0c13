/*
 * Carries one message string as a serializable value object; the getter turns a null message into
 * an empty string.
 */
package com.evnera.app.zsd.bean;

import java.io.Serializable;

//微信操作过程定义
public class EventBusWXMessage implements Serializable {

    public String getMessage()
    {
        return (this.message == null ? "" : this.message);
    }
    public void setMessage(String message)
    {
        this.message = message;
    }

    public EventBusWXMessage(String message) {
        this.message = message;
    }

    private String message;

}
