/*
 * Converts between JSON and objects. Two generic helpers parse with Gson into a given class. Two
 * builders flatten CA response objects into org.json JSONObjects with a "code" entry plus optional
 * "errorCode" and "message" entries.
 */
package com.evnera.app.zsd.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evnera.app.zsd.bean.ca.BaseCAResponse;
import com.evnera.app.zsd.bean.ca.CACertInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * The JSONObject is turned back into text and parsed by Gson into cls. The result is cast
     * unchecked to T, so a mismatched target type fails only where the caller uses it.
     */
    public static <T> T fromJsonObject(JSONObject jsonObject, Class<?> cls) {
        // A scratch instance of cls is created and discarded; if that fails, the exception is only
        // printed and parsing continues.
        try {
            cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Gson gson = new GsonBuilder().create();
        return (T) gson.fromJson(jsonObject.toString(), cls);
    }

    /**
     * Same as fromJsonObject, but parses the given text directly.
     */
    public static <T> T fromJson(String json, Class<?> cls) {
        try {
            cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Gson gson = new GsonBuilder().create();
        return (T) gson.fromJson(json, cls);
    }

    public static JSONObject certInfoToJson(CACertInfo certInfo, String certName) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("code", certInfo.getCode());
            // certInfo is added only when data exists and certName is non-empty, and each field
            // reads getCertInfo(certName, index) at the index shown. org.json's put with a null
            // value removes the key, so a null field is left out.
            if (null != certInfo.getData() && !TextUtils.isEmpty(certName)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("dn", certInfo.getData().getCertInfo(certName, 0));
                jsonObject.put("sn", certInfo.getData().getCertInfo(certName, 1));
                jsonObject.put("issuer", certInfo.getData().getCertInfo(certName, 2));
                jsonObject.put("keyUsage", certInfo.getData().getCertInfo(certName, 4));
                jsonObject.put("keyLength", certInfo.getData().getCertInfo(certName, 5));
                jsonObject.put("notBefore", certInfo.getData().getCertInfo(certName, 6));
                jsonObject.put("notAfter", certInfo.getData().getCertInfo(certName, 7));
                jsonObject.put("alg", certInfo.getData().getCertInfo(certName, 8));
                jsonObject.put("version", certInfo.getData().getCertInfo(certName, 9));
                jObj.put("certInfo", jsonObject);
            }
            // An error code of -1 is treated as absent and omitted.
            if (-1 != certInfo.getErrorCode()) {
                jObj.put("errorCode", certInfo.getErrorCode());
            }
            if (null != certInfo.getMessage()) {
                jObj.put("message", certInfo.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    /**
     * The data string is stored under the caller-chosen key path: with path "x" and data "abc" the
     * result holds "x":"abc", while empty or null data adds nothing. On a JSONException, the
     * object built so far is returned.
     */
    public static JSONObject responseToJson(BaseCAResponse<String> response, String path) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("code", response.getCode());
            if (!TextUtils.isEmpty(response.getData())){
                jObj.put(path, response.getData());
            }
            if (-1 != response.getErrorCode()) {
                jObj.put("errorCode", response.getErrorCode());
            }
            if (null != response.getMessage()) {
                jObj.put("message", response.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }
}
