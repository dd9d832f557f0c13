/*
 * Carries a scan result as an EventBus event; ScanQrCodeActivity posts one just before it
 * finishes.
 */
package com.evnera.app.zsd.bean.scan;

import java.io.Serializable;

//扫码结果：识别出的文本，或 "cancel"
public class EventBusScanMessage implements Serializable {

    /**
     * A null message, from the constructor or the setter, reads as an empty string.
     */
    public String getMessage()
    {
        return (this.message == null ? "" : this.message);
    }
    public void setMessage(String message)
    {
        this.message = message;
    }

    public EventBusScanMessage(String message) {
        this.message = message;
    }

    private String message;

}
