package com.iflytek.hydra.framework.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call from the page: the text after "iflytek:" is
 * {"service":..,"action":..,"callbackId":..,"parameters":{..}}, as js/hydra.min.js sends it.
 */
public class JsMessage {
    public String service;
    public String action;
    /** The page's callback function, as a script expression. */
    public String callbackId;
    /** The version of the page's script library; null when the page did not load it by name. */
    public String version;
    public JSONObject parameters;

    /** Returns null when the text is not such a JSON object. */
    public static JsMessage parseFromMessage(String body, String jsVersion) {
        try {
            JSONObject json = new JSONObject(body);
            JsMessage message = new JsMessage();
            message.service = json.optString("service");
            message.action = json.optString("action");
            message.callbackId = json.optString("callbackId");
            message.version = jsVersion;
            JSONObject parameters = json.optJSONObject("parameters");
            message.parameters = parameters == null ? new JSONObject() : parameters;
            return message;
        } catch (JSONException e) {
            return null;
        }
    }

    public static JsMessage createEmptyMessage() {
        JsMessage message = new JsMessage();
        message.service = "";
        message.action = "";
        message.callbackId = "";
        message.parameters = new JSONObject();
        return message;
    }

    @Override
    public String toString() {
        return "JsMessage{service=" + service + ", action=" + action + ", callbackId=" + callbackId + "}";
    }
}
