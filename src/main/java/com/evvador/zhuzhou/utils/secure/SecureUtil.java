/*
 * Wraps the native UTAlgJNI routines so callers can encrypt and decrypt JSON payloads. To encrypt,
 * it serializes the JSON, passes it to the native routine, and splits the returned string on the
 * "~|~" delimiter into named fields (key, value, sign, plus userKey or md5). To decrypt, it
 * rejoins those fields with the same delimiter, calls the native routine, and parses the middle of
 * the three returned parts as JSON. A failure inside the native round trip gives null. The public
 * decrypt methods instead return an empty JSONObject when a required field is absent. The static
 * initializer loads the native libraries before any method can run, and a helper Base64-encodes a
 * file's bytes.
 */
package com.evvador.zhuzhou.utils.secure;

import android.text.TextUtils;
import android.util.Base64;

import cn.com.quaremex.suqian.loan.jni.UTAlgJNI;

import com.evvador.zhuzhou.utils.IBLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安全性校验工具类
 *
 *
 */
public class SecureUtil {

    /**
     * 本地log工具类
     */
    private static final IBLogger m_logger = IBLogger.getInstance(SecureUtil.class.getName());

    static {
        // These libraries load once during class initialization, in this order, so the UTAlgJNI
        // methods are linked before the first call; if any library is missing, System.loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("EncDec");
    }


    /**
     * 数据加密（仅非文件场景）
     *
     * @param param 待加密明文
     * @return 密文
     */
    public static JSONObject encrypt(JSONObject param) {
        JSONObject result = null;
        try {
            //数据加密
            String encrypted = UTAlgJNI.encrypt(param.toString());
            // An empty native result, or one without the delimiter, is treated as failure and
            // yields null.
            if (TextUtils.isEmpty(encrypted) || !encrypted.contains("~|~")) {
                return result;
            }

            // The pipe is escaped because split takes a regex; "k~|~v~|~s" becomes ["k","v","s"].
            String[] encryptedAry = encrypted.split("~\\|~");
            // Exactly three parts are required; split drops trailing empty strings, so "k~|~v~|~"
            // gives two parts and returns null.
            if (encryptedAry == null || encryptedAry.length != 3) {
                return result;
            }

            String str_key = encryptedAry[0];
            String str_value = encryptedAry[1];
            String str_sign = encryptedAry[2];

            result = new JSONObject();
            result.putOpt("key", str_key);
            result.putOpt("value", str_value);
            result.putOpt("sign", str_sign);
        } catch (Exception ex) {
        }
        return result;
    }


    /**
     * 生成通用数据加密对应的json数据
     *
     * @param param 参数
     * @param user_key 保存下来的密钥
     * @return 密文，失败时为 null
     */
    public static JSONObject encrypt2(JSONObject param, String user_key) {
        JSONObject result = null;
        try {

            //数据加密（仅非文件场景）
            //key   加密后的密钥
            //value 加密后的数据
            //sign  签名
            //userkey 保留密钥

            String encrypted = UTAlgJNI.encrypt2(param.toString(), user_key);
            // Same failure rule as encrypt: an empty result or one without the delimiter yields
            // null.
            if (TextUtils.isEmpty(encrypted) || !encrypted.contains("~|~")) {
                return result;
            }

            String[] encryptedAry = encrypted.split("~\\|~");
            // This variant must return four parts, the fourth being the key produced by this
            // encryption.
            if (encryptedAry == null || encryptedAry.length != 4) {
                return result;
            }


            String str_key = encryptedAry[0];
            String str_value = encryptedAry[1];
            String str_sign = encryptedAry[2];
            String str_userKey = encryptedAry[3];

            result = new JSONObject();
            result.putOpt("key", str_key);
            result.putOpt("value", str_value);
            result.putOpt("sign", str_sign);
            // The returned userKey is what decrypt2 later reads from the response under the same
            // name.
            result.putOpt("userKey", str_userKey); // 本次加密返回的密钥

        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * 数据加密（仅文件场景）
     *
     * @param param 待加密明文
     * @param fileText 附件内容
     * @return 密文
     */
    public static JSONObject encryptAttach(JSONObject param, String fileText) {
        JSONObject result = null;
        try {
            //数据加密
            String encrypted = UTAlgJNI.encryptAttach(param.toString(), fileText);
            if (TextUtils.isEmpty(encrypted) || !encrypted.contains("~|~")) {
                return result;
            }

            String[] encryptedAry = encrypted.split("~\\|~");
            // Four parts are required here; the fourth is stored as md5.
            if (encryptedAry == null || encryptedAry.length != 4) {
                return result;
            }

            String str_key = encryptedAry[0];
            String str_value = encryptedAry[1];
            String str_sign = encryptedAry[2];
            String str_md5 = encryptedAry[3];

            result = new JSONObject();
            result.putOpt("key", str_key);
            result.putOpt("value", str_value);
            result.putOpt("sign", str_sign);
            result.putOpt("md5", str_md5);
            // The attachment text is passed back unchanged under datafile, beside the md5 returned
            // for it.
            result.putOpt("datafile", fileText);
        } catch (Exception ex) {
        }
        return result;
    }


    /**
     * 解密数据（非文件场景）
     *
     * @param response 含 key、value、sign 的密文
     * @return 明文
     */
    public static JSONObject decrypt(JSONObject response) {

        String str_key = "";
        // A missing field stays as the empty string, which the check below then rejects.
        if (response.has("key")) {
            str_key = response.optString("key");
        }

        String str_value = "";
        if (response.has("value")) {
            str_value = response.optString("value");
        }

        String str_sign = "";
        if (response.has("sign")) {
            str_sign = response.optString("sign");
        }

        JSONObject result = new JSONObject();
        // A missing or empty key, value or sign gives an empty JSONObject rather than null, so
        // callers see two different failure shapes.
        if (TextUtils.isEmpty(str_key) || TextUtils.isEmpty(str_value) || TextUtils.isEmpty(str_sign)) {
            return result;
        }

        //数据解密
        return decrypt(str_key + "~|~" + str_value + "~|~" + str_sign);
    }


    /**
     * 解密数据（通用加密场景，带保留密钥）
     *
     * @param response 含 key、value、sign、userKey 的密文
     * @return 明文
     */
    public static JSONObject decrypt2(JSONObject response) {

        String str_key = "";
        if (response.has("key")) {
            str_key = response.optString("key");
        }

        String str_value = "";
        if (response.has("value")) {
            str_value = response.optString("value");
        }

        String str_sign = "";
        if (response.has("sign")) {
            str_sign = response.optString("sign");
        }

        String str_userKey = "";
        if (response.has("userKey")) {
            str_userKey = response.optString("userKey");
        }

        JSONObject result = new JSONObject();
        // Only key, value and sign are checked; an empty userKey still passes and produces
        // "k~|~v~|~s~|~" for the native call.
        if (TextUtils.isEmpty(str_key) || TextUtils.isEmpty(str_value) || TextUtils.isEmpty(str_sign)) {
            return result;
        }

        //数据解密
        return decrypt2(str_key + "~|~" + str_value + "~|~" + str_sign + "~|~" + str_userKey);
    }




    /**
     * 解密数据
     *
     * @param response_str 以 ~|~ 拼接的密文
     * @return 明文
     */
    private static JSONObject decrypt2(String response_str) {
        // The native call sits outside the try, so only JSONException from parsing is caught
        // below.
        String decrypted = UTAlgJNI.decrypt2(response_str);
        try {
            if (TextUtils.isEmpty(decrypted) || !decrypted.contains("~|~")) {
                return null;
            }

            String[] decryptedAry = decrypted.split("~\\|~");
            // The decrypted string must split into exactly three parts; only the middle one is
            // used.
            if (decryptedAry == null || decryptedAry.length != 3) {
                return null;
            }

            // Parts 0 and 2 are discarded; the plaintext JSON is always the middle segment.
            String str_plain = decryptedAry[1];

            if (TextUtils.isEmpty(str_plain)) {
                return null;
            }

            // Text that is not valid JSON raises JSONException, which falls through to return
            // null.
            return new JSONObject(str_plain);
        } catch (JSONException ex) {
        }
        return null;
    }


    /**
     * 解密数据
     *
     * @param response_str 以 ~|~ 拼接的密文
     * @return 明文
     */
    private static JSONObject decrypt(String response_str) {
        // This mirrors decrypt2 but calls the non-userKey native routine; the same three-part,
        // middle-segment rule applies.
        String decrypted = UTAlgJNI.decrypt(response_str);
        try {
            if (TextUtils.isEmpty(decrypted) || !decrypted.contains("~|~")) {
                return null;
            }

            String[] decryptedAry = decrypted.split("~\\|~");
            if (decryptedAry == null || decryptedAry.length != 3) {
                return null;
            }

            // As in decrypt2, the middle part is the plaintext and an empty one yields null.
            String str_plain = decryptedAry[1];

            if (TextUtils.isEmpty(str_plain)) {
                return null;
            }

            return new JSONObject(str_plain);
        } catch (JSONException ex) {
        }
        return null;
    }



    /**
     * 读取文件并转为Base64字符串
     *
     * @param ImgPath 文件路径
     * @return Base64字符串，读取失败时为 null
     */
    public static String base64ToString(String ImgPath) {

        byte[] data = null;
        try {
            InputStream in = new FileInputStream(ImgPath);
            // The buffer is sized from available() and then filled by a single read call.
            data = new byte[in.available()];
            in.read(data);
            in.close();
        } catch (IOException e) {
            // Any IOException from opening, reading or closing the file prints a trace and returns
            // null instead of an encoding.
            e.printStackTrace();
            return null;
        }

        // Base64.DEFAULT inserts line breaks into the output, so the string is not a single line
        // for large inputs.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }


    /**
     * 调用 encrypt3 加密算法
     * @param str 明文
     * @return 密文
     */
    public static String encrypt3(String str){
        // The input passes straight to the native routine, with no delimiter splitting or JSON
        // handling.
        return UTAlgJNI.encrypt3(str);
    }


    /**
     * 调用 decrypt3 解密算法
     * @param str 密文
     * @return 明文
     */
    public static String decrypt3(String str){
        // This is the inverse path of encrypt3, and its result is returned exactly as the native
        // routine gives it.
        return UTAlgJNI.decrypt3(str);
    }

}
