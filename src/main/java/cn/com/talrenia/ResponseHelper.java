/*
 * Talks to the YunDun server: builds the shared parameter set, posts it through HttpManagerFactory
 * and reads {code, msg, object} replies. post hands the object of a codeSuccess reply to a Then
 * step. Every other outcome becomes Result(code, message + reason), where the reason is the
 * server's msg, the data-format text, or handleError's text for the ResponseError kind.
 * handleSuccess reads the Infosec server address from the start reply and initializes IMSSdk with
 * it.
 */
package cn.com.talrenia;

import android.content.Context;
import android.text.TextUtils;

import cn.com.brivotia.http.HttpCallback;
import cn.com.brivotia.http.ResponseError;
import cn.com.brivotia.http.impl.HttpManagerFactory;
import cn.com.brivotia.http.impl.HttpRequest;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.result.Result;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The YunDun server's replies, {code, msg, object}: the SDK start, and the posts of HunancaCert.
 */
class ResponseHelper {
    // What NativeApi (and InfosecCert.checkPIN) take for success
    static final String codeOk = "10000";
    // The application name of the Infosec server's paths
    private static final String infosecSchema = "infosec";
    /**
     * One generator is shared by all calls to params for the random iden.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * The step that runs after a successful reply. A JSONException it throws is caught by post and
     * reported as a data-format error.
     */
    interface Then {
        void with(JSONObject object) throws JSONException;
    }

    /** getServiceIp's reply gives the Infosec server, which IMSSdk is pointed at. */
    static void handleSuccess(String response, Context context, String codeSdkReady, String codeInitFail,
                              Result.ResultListener listener) {
        String xaIp = null;
        try {
            JSONObject json = new JSONObject(response);
            // A code other than codeSuccess leaves xaIp null, so initialization fails.
            if (SdkConstants.codeSuccess.equals(json.optString(SdkConstants.keyCode))) {
                // optString gives "" when the address is missing, and getJSONObject throws when
                // the object is missing; both cases end as codeInitFail.
                xaIp = json.getJSONObject(SdkConstants.keyObject).optString(SdkConstants.keyXaIpValue);
            }
        } catch (JSONException e) {
            xaIp = null;
        }
        // initialization is called only with a non-empty address; if it returns false, the result
        // is also codeInitFail.
        if (!TextUtils.isEmpty(xaIp) && IMSSdk.initialization(context, xaIp, infosecSchema, "")) {
            listener.handleResult(new Result(codeSdkReady, SdkConstants.messageInitSuccess));
        } else {
            listener.handleResult(new Result(codeInitFail, SdkConstants.messageInitFail));
        }
    }

    static String handleError(ResponseError error) {
        switch (error.getKind()) {
            case TIMEOUT:
                return SdkConstants.messageTimeout;
            case SERVER:
                return SdkConstants.messageServerException;
            case NETWORK:
                return SdkConstants.messageCheckNetwork;
            // PARSE falls here.
            default:
                return SdkConstants.dataFormatError;
        }
    }

    /** The parameters every YunDun post carries: the app's ids and the device. */
    static Map<String, String> params(String appKey, String appCode) {
        // A fresh map on each call, so callers can add keys without affecting other requests.
        Map<String, String> params = new HashMap<>();
        params.put(SdkConstants.keyAccessIden, appKey);
        params.put(SdkConstants.keyProjectIden, appCode);
        params.put(SdkConstants.keyPhoneType, SdkConstants.valueOne);
        params.put(SdkConstants.keyPhoneModel, SdkConstants.deviceModelInfo);
        params.put(SdkConstants.keySysVersion, SdkConstants.systemVersion);
        StringBuilder randomIden = new StringBuilder();
        // Builds a 16-character iden, each character drawn uniformly from alphanumericChars.
        for (int i = 0; i < 16; i++) {
            randomIden.append(SdkConstants.alphanumericChars.charAt(random.nextInt(SdkConstants.alphanumericChars.length())));
        }
        params.put(SdkConstants.keyRandomIden, randomIden.toString());
        return params;
    }

    /**
     * Posts to the YunDun server; a reply with codeSuccess hands its object on, anything else
     * reaches the listener as Result(code, message + why).
     */
    static void post(String path, final Map<String, String> params, final String code, final String message,
                     final Result.ResultListener listener, final Then then) {
        // The URL is schemePrefix + TalreNia.CA_HOST + path. POST makes HttpManagerFactory send
        // the parameters as a form, with callbacks on the main thread.
        HttpRequest request = new HttpRequest(HttpRequest.POST, SdkConstants.schemePrefix + TalreNia.CA_HOST + path,
                new HttpCallback.SuccessCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (SdkConstants.codeSuccess.equals(json.optString(SdkConstants.keyCode))) {
                                JSONObject object = json.optJSONObject(SdkConstants.keyObject);
                                // A success reply without an object still runs then, with an empty
                                // JSONObject.
                                then.with(object == null ? new JSONObject() : object);
                            } else {
                                // The server's msg is appended to message; a missing msg appends
                                // nothing.
                                listener.handleResult(new Result(code, message + json.optString(SdkConstants.keyMsg)));
                            }
                        } catch (JSONException e) {
                            // This also catches a JSONException thrown by then.
                            listener.handleResult(new Result(code, message + SdkConstants.dataFormatError));
                        }
                    }
                }, new HttpCallback.FailureCallback() {
                    @Override
                    public void onFailure(ResponseError error) {
                        listener.handleResult(new Result(code, message + handleError(error)));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Returns the caller's map itself, read when execute builds the form; entries with
                // null values are left out at that point.
                return params;
            }
        };
        // A new manager per post, but all of them share the factory's static client.
        HttpManagerFactory.create(IMSSdk.mContext).execute(request);
    }
}
