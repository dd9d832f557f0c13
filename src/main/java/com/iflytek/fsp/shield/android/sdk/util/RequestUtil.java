/*
 * Works in steps on one mutable ApiRequest. cryptRequest rewrites the text parameter values in
 * place and adds the wrapped-key header. buildSdkRequest signs whatever values the parameters hold
 * at that moment. parseToOkRequest copies the request's current state into an OkHttp Request. Each
 * step reads what the earlier ones wrote, so headers added after parseToOkRequest are never sent.
 * Encrypting after signing would leave a signature over values that are no longer sent.
 */
package com.iflytek.fsp.shield.android.sdk.util;

import android.text.TextUtils;
import android.util.Base64;

import com.iflytek.fsp.shield.android.sdk.exception.SdkClientException;
import com.iflytek.fsp.shield.android.sdk.http.ApiRequest;
import com.iflytek.fsp.shield.android.sdk.http.MultipartFile;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Turns an ApiRequest into what the gateway takes. Signing (buildSdkRequest) adds the headers
 * S-Auth-AppId, S-Auth-Stage, S-Auth-Group, S-Auth-Timestamp (ms), S-Auth-Nonce and
 * S-Auth-Signature: Base64 HMAC-SHA256, keyed with the app secret, of the lines method, path
 * (with a leading "/"), group, app id, stage, timestamp, nonce and the text parameters as
 * "name=value" sorted and joined with "&" (file parts are not signed).
 */
public class RequestUtil {
    public static final String HEADER_APP_ID = "S-Auth-AppId";
    public static final String HEADER_STAGE = "S-Auth-Stage";
    public static final String HEADER_GROUP = "S-Auth-Group";
    public static final String HEADER_TIMESTAMP = "S-Auth-Timestamp";
    public static final String HEADER_NONCE = "S-Auth-Nonce";
    public static final String HEADER_SIGNATURE = "S-Auth-Signature";
    public static final String HEADER_RANDOM_KEY = "S-Auth-RandomKey";

    public static Request parseToOkRequest(ApiRequest apiRequest, Object tag) {
        String url = apiRequest.getScheme().toLowerCase(Locale.ROOT) + "://" + apiRequest.getHost() + ":"
                + apiRequest.getPort() + path(apiRequest);
        RequestBody body;
        // With no addParam parts the body is url-encoded. Once any part exists, the form params
        // become leading text parts of a multipart body, so none are dropped.
        if (apiRequest.getMultiParams().isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> p : apiRequest.getFormParams().entrySet()) {
                form.add(p.getKey(), p.getValue());
            }
            body = form.build();
        } else {
            MultipartBody.Builder multi = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> p : apiRequest.getFormParams().entrySet()) {
                multi.addFormDataPart(p.getKey(), p.getValue());
            }
            for (Object[] p : apiRequest.getMultiParams()) {
                if (p[1] instanceof MultipartFile) {
                    MultipartFile file = (MultipartFile) p[1];
                    // The filename comes from the File and the type from its extension; OkHttp
                    // reads the file's bytes when it writes the body, not here.
                    multi.addFormDataPart((String) p[0], file.getFile().getName(),
                            RequestBody.create(MediaType.parse(file.getContentType()), file.getFile()));
                } else {
                    multi.addFormDataPart((String) p[0], String.valueOf(p[1]));
                }
            }
            body = multi.build();
        }
        // Method has only POST, which in OkHttp must carry a body; the tag is stored on the
        // Request for the caller to read back.
        Request.Builder builder = new Request.Builder().url(url).method(apiRequest.getMethod().name(), body).tag(tag);
        for (Map.Entry<String, String> h : apiRequest.getHeaders().entrySet()) {
            // header() replaces any same-named header, so each map key yields exactly one header
            // line.
            builder.header(h.getKey(), h.getValue());
        }
        return builder.build();
    }

    /** Encrypts the text parameters with a new AES key, sent wrapped with the public key. */
    public static ApiRequest cryptRequest(ApiRequest apiRequest, String publicKey) {
        try {
            // One key per call, shared by every value, so the single S-Auth-RandomKey header
            // unwraps them all.
            byte[] key = CryptoUtils.newAesKey();
            for (Map.Entry<String, String> p : apiRequest.getFormParams().entrySet()) {
                // setValue replaces the value in place and keeps the insertion order; each value
                // becomes Base64 of IV plus ciphertext.
                p.setValue(encode(key, p.getValue()));
            }
            for (Object[] p : apiRequest.getMultiParams()) {
                // File parts are left as plaintext.
                if (!(p[1] instanceof MultipartFile)) {
                    p[1] = encode(key, String.valueOf(p[1]));
                }
            }
            apiRequest.getHeaders().put(HEADER_RANDOM_KEY, CryptoUtils.rsaPubEncode(publicKey, key));
        } catch (GeneralSecurityException e) {
            // Turned into the unchecked SdkClientException, so callers need no throws clause.
            throw new SdkClientException("加密失败", e);
        }
        return apiRequest;
    }

    public static ApiRequest buildSdkRequest(ApiRequest apiRequest, String appId, String appSecret, String stage) {
        Map<String, String> headers = apiRequest.getHeaders();
        headers.put(HEADER_APP_ID, appId);
        headers.put(HEADER_STAGE, stage);
        headers.put(HEADER_GROUP, apiRequest.getGroupId());
        // The timestamp and nonce are fresh on each call, so signing twice overwrites both headers
        // and the signature.
        headers.put(HEADER_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        headers.put(HEADER_NONCE, UUID.randomUUID().toString());
        List<String> params = new ArrayList<>();
        for (Map.Entry<String, String> p : apiRequest.getFormParams().entrySet()) {
            params.add(p.getKey() + "=" + p.getValue());
        }
        for (Object[] p : apiRequest.getMultiParams()) {
            if (!(p[1] instanceof MultipartFile)) {
                params.add(p[0] + "=" + p[1]);
            }
        }
        // Sorts whole "name=value" strings, not names: "a=1" comes before "ab=2" because '=' sorts
        // below 'b', giving "a=1&ab=2".
        Collections.sort(params);
        // For POST, path "/v1/x", group g, app id a, stage s, timestamp t and nonce n, this is
        // "POST\n/v1/x\ng\na\ns\nt\nn\na=1&ab=2"; with no text params the last line is empty.
        String text = apiRequest.getMethod().name() + "\n" + path(apiRequest) + "\n" + apiRequest.getGroupId() + "\n"
                + appId + "\n" + stage + "\n" + headers.get(HEADER_TIMESTAMP) + "\n" + headers.get(HEADER_NONCE) + "\n"
                + TextUtils.join("&", params);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // NO_WRAP keeps the Base64 free of line breaks, which a header value cannot contain.
            headers.put(HEADER_SIGNATURE, Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            throw new SdkClientException("签名失败", e);
        }
        return apiRequest;
    }

    private static String path(ApiRequest apiRequest) {
        // Shared by the URL and the signature, so both see "/v1/x" for a path given as "v1/x".
        return apiRequest.getPath().startsWith("/") ? apiRequest.getPath() : "/" + apiRequest.getPath();
    }

    private static String encode(byte[] key, String value) throws GeneralSecurityException {
        // Values are encoded as UTF-8 before encryption; NO_WRAP keeps the result on one line.
        return Base64.encodeToString(CryptoUtils.aesEncode(key, value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
