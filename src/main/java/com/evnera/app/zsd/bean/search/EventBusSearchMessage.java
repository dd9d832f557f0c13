/*
 * Wraps one recognized text, or cancel, as an event for EventBus subscribers.
 */
package com.evnera.app.zsd.bean.search;

import java.io.Serializable;

//语音识别结果：识别出的文本，或 "cancel"
public class EventBusSearchMessage implements Serializable {

    /**
     * A null message, from the constructor or the setter, reads as an empty string, so subscribers
     * need no null check.
     */
    public String getMessage()
    {
        return (this.message == null ? "" : this.message);
    }
    public void setMessage(String message)
    {
        this.message = message;
    }

    public EventBusSearchMessage(String message) {
        this.message = message;
    }

    private String message;

}
