package com.iflytek.hydra.framework.bridge;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a plugin answers. The page's callback gets {"code":code,"result":msg}, msg as JSON when
 * it is a JSON object or array. status: 0 done, 1 running, 2 register event, 3 unregister event.
 */
public class JsResult {
    public static final int CODE_SUCCESS = 10000;

    public int code;
    public String msg;
    public int status;

    public JsResult(int code, String msg, int status) {
        this.code = code;
        this.msg = msg;
        this.status = status;
    }

    public static JsResult success() {
        return new JsResult(CODE_SUCCESS, "", 0);
    }

    public static JsResult running() {
        return new JsResult(CODE_SUCCESS, "", 1);
    }

    public static JsResult error(Context context, int code, Object... args) {
        return new JsResult(code, ErrorMessage.getMessage(context, code, args), 0);
    }

    public String toJSONStr() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("result", value(msg));
        } catch (JSONException ignore) {
        }
        return json.toString();
    }

    private static Object value(String msg) {
        if (msg == null) {
            return JSONObject.NULL;
        }
        try {
            if (msg.startsWith("{")) {
                return new JSONObject(msg);
            } else if (msg.startsWith("[")) {
                return new JSONArray(msg);
            }
        } catch (JSONException e) {
            // not JSON: the text itself
        }
        return msg;
    }
}
