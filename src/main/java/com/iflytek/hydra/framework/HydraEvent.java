package com.iflytek.hydra.framework;

/**
 * An event a host sends to the page through HydraEngine.sendEvent. It reaches the callbacks the
 * page registered for its type and code, as {"action": name}.
 */
public class HydraEvent {
    private String mType;
    private String mEventCode;
    private String mEventName;

    public HydraEvent(String type, String eventCode, String eventName) {
        mType = type;
        mEventCode = eventCode;
        mEventName = eventName;
    }

    public String getType() {
        return mType;
    }

    public String getEventCode() {
        return mEventCode;
    }

    public String getEventName() {
        return mEventName;
    }
}
