package cn.com.brivotia.mobile.android.cert;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.net.RequestClient;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class InfosecCert {

    @Keep
    private native String createP10Native(String dn, String pin, String algo, int keyLength);

    @Keep
    private native boolean importCertNative(String p7bCert, String alias);

    /**
     * If a certificate already exists for this alias, the PIN key is derived from it; otherwise a
     * new one is generated. The PIN crosses into native code only after encryption with that key.
     * The algorithm is fixed to SM2 with 256 bits.
     */
    private String createP10(@NonNull String alias, @NonNull String dn, @NonNull String pin) {
        String certPinKey = null;
        if (checkCertExist(alias)) {
            certPinKey = Util.derivePinKey(alias, pin);
        } else {
            certPinKey = Util.generatePinKey(alias, pin);
        }
        if (certPinKey == null) {
            return null;
        }
        return createP10Native(dn, Util.encryptValue(certPinKey, pin),
                "SM3WithSM2", 256);
    }

    private boolean importCert(@NonNull String p7bCert, @NonNull String alias) {
        return importCertNative(p7bCert, alias);
    }

    /**
     * Check whether the certificate exists with given alias or not.
     *
     * @param alias alias
     * @return true: exist, false: not exist
     */
    @Keep
    private native boolean checkCertExistNative(String alias);

    public boolean checkCertExist(@NonNull String alias) {
        return checkCertExistNative(alias);
    }

    /**
     * Get P10 request data.
     *
     * @param dn        dn
     * @param pin       pin
     * @param algorithm algorithm
     * @param keyLength keyLength
     * @return P10 request data, null if exception happened
     */
    @Keep
    private native String[] createP10DoubleNative(String dn, String pin, String algorithm,
                                                  int keyLength);

    public String[] createP10DoubleCert(@NonNull String alias, @NonNull String dn, @NonNull String pin,
                                        @NonNull String algorithm, int keyLength) {
        // Rejects the request before any key work. RSA names need a key length of 1024 or 2048,
        // and names ending in "SM2" need exactly 256. So "SM3withSM2" with 256 passes, and
        // "SHA1withRSA" with 256 is rejected. The non-short-circuit '&' still yields the same
        // boolean result here.
        if (TextUtils.isEmpty(dn) || TextUtils.isEmpty(pin) || TextUtils.isEmpty(algorithm)
                || keyLength == 0 ||
                (algorithm.endsWith("RSA") & ((1024 != keyLength) & (2048 != keyLength))) ||
                (algorithm.endsWith("SM2") & (256 != keyLength)))
            return null;
        // Same key choice as createP10: derive for an existing alias, generate for a new one. A
        // null key stops the request and returns null.
        String certPinKey = null;
        if (checkCertExist(alias)) {
            certPinKey = Util.derivePinKey(alias, pin);
        } else {
            certPinKey = Util.generatePinKey(alias, pin);
        }
        if (certPinKey == null) {
            return null;
        }
        return createP10DoubleNative(dn, Util.encryptValue(certPinKey, pin),
                algorithm, keyLength);
    }

    /**
     * Get user certificate chain.
     *
     * @param alias alias
     * @param flag  flag
     * @return certificate array
     */
    @Keep
    private native String[] getCertNative(String alias, int flag);

    /**
     * Flag 0 returns the user certificate first. No chain, or an empty one, gives "" rather than
     * null.
     */
    public String getP7bCert(String alias) {
        String chain[] = getCertNative(alias, 0);
        return chain != null && chain.length >= 1 ? chain[0] : "";
    }

    /**
     * Get user certificate by given alias.
     *
     * @param alias alias
     * @return {@link X509Certificate} instance
     */
    public X509Certificate getCert(@NonNull String alias) {
        // An empty string from getP7bCert decodes to no bytes, so parsing fails and this returns
        // null.
        String p7bCert = getP7bCert(alias);
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certificateFactory.generateCertificate(
                    new ByteArrayInputStream(Base64.decode(p7bCert, Base64.DEFAULT)));
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get user certificate chain by given alias.
     *
     * @param alias alias
     * @return {@link CertPath} instance
     */
    public CertPath getCertPath(@NonNull String alias) {
        // Flag 1 returns the chain, each entry Base64 DER as in getCert. The decoded entries are
        // joined in the order native code returns them and parsed as a single certificate path.
        String[] chain = getCertNative(alias, 1);
        if (chain == null) {
            return null;
        }
        ByteArrayOutputStream certDer = new ByteArrayOutputStream();
        for (String c : chain) {
            byte[] der = Base64.decode(c, Base64.DEFAULT);
            certDer.write(der, 0, der.length);
        }
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return certificateFactory.generateCertPath(new ArrayList<Certificate>(certificateFactory
                    .generateCertificates(new ByteArrayInputStream(certDer.toByteArray()))));
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get certificate info string
     *
     * @param alias alias
     * @param flag  flag, 0: DN
     * @return certificate info
     */
    @Keep
    private native String getCertInfoNative(String alias, int flag);

    public String getCertInfo(@NonNull String alias, int flag) {
        return getCertInfoNative(alias, flag);
    }

    /**
     * Import double certificate with gm data.
     *
     * @param p7bCert    p7b cert data
     * @param gmData     gm data
     * @param singEnvEnc encrypted private key data
     * @param encEnvEnc  temporary key data
     * @param alias      alias
     * @param pinCipher  pin cipher
     * @return successful or not
     */
    @Keep
    private native boolean importDoubleCertNative(String p7bCert, String gmData, String singEnvEnc, String encEnvEnc, String alias, String pinCipher);

    public boolean importDoubleCert(@NonNull String p7bCert,
                                    @NonNull String gmData,
                                    @NonNull String singEnvEnc,
                                    @NonNull String encEnvEnc,
                                    @NonNull String alias, @NonNull String pinCipher) {
        return importDoubleCertNative(p7bCert, gmData, singEnvEnc, encEnvEnc, alias, pinCipher);
    }

    /**
     * Get certificate public key data by given alias
     *
     * @param alias alias
     * @return public key string
     */
    @Keep
    private native String getPublicKeyNative(String alias);

    public String getPublicKey(@NonNull String alias) {
        return getPublicKeyNative(alias);
    }

    /**
     * Change PIN for user certificate by given alias
     *
     * @param alias  alias
     * @param oldPIN old PIN cipher
     * @param newPIN new PIN cipher
     * @return successful or not
     */
    @Keep
    private native boolean changePINNative(String alias, String oldPIN, String newPIN);

    /**
     * Change PIN for user certificate by given alias
     *
     * @param alias  alias
     * @param oldPIN old PIN
     * @param newPIN new PIN
     * @return successful or not
     */
    public boolean changePIN(@NonNull String alias, @NonNull String oldPIN, @NonNull String newPIN) {
        // Old and new PIN are both encrypted with the single key derived for the change. An empty
        // key fails the change without calling native code.
        String certPinKey = Util.derivePinKeyForChange(alias, oldPIN, newPIN);
        if (TextUtils.isEmpty(certPinKey)) {
            return false;
        }
        return changePINNative(alias, Util.encryptValue(certPinKey, oldPIN),
                Util.encryptValue(certPinKey, newPIN));
    }

    /**
     * Verify PIN code for user certificate by given alias.
     *
     * @param alias user certificate alias
     * @param PIN   PIN to be verified
     * @return 10000: verify pin successful
     */
    @Keep
    private native int checkPINNative(String alias, String PIN);

    /**
     * Verify user PIN code for user certificate by given alias
     *
     * @param alias user certificate alias
     * @param pin   PIN
     * @return verify pin result, 10000 on success, -1 if the PIN key cannot be derived
     */
    public int checkPIN(@NonNull String alias, @NonNull String pin) {
        // An empty PIN skips key derivation and reaches native code as null.
        if (TextUtils.isEmpty(pin)) {
            return checkPINNative(alias, null);
        }
        // When no PIN key can be derived, the global result code decides the outcome. "RS0102"
        // retries with the fixed key "0", and anything else returns -1 without calling native
        // code.
        String certPinKey = Util.derivePinKey(alias, pin);
        if (TextUtils.isEmpty(certPinKey)) {
            if (TextUtils.equals(IMSSdk.RESULT_CODE, "RS0102")) {
                return checkPINNative(alias, Util.encryptValue("0", pin));
            }
            return -1;
        }
        return checkPINNative(alias, Util.encryptValue(certPinKey, pin));
    }

    /**
     * Delete user certificate by given alias.
     *
     * @param alias user certificate alias
     * @return true: delete user certificate successful, false: fail to delete user certificate
     */
    @Keep
    private native boolean deleteCertNative(String alias);

    /**
     * Delete user certificate by given alias if it exists.
     *
     * @param alias user certificate alias
     * @return remove result
     */
    public boolean deleteCert(@NonNull String alias) {
        // Returns false both when the alias is absent and when native deletion fails, so callers
        // cannot tell these apart.
        if (checkCertExist(alias))
            return deleteCertNative(alias);
        return false;
    }


    /**
     * Generate certificate request code.
     *
     * @param alias     alias
     * @param algorithm algorithm
     * @param keyLength keyLength
     * @param subject   subject
     * @param pin       pin
     * @return certificate request code
     */
    @Keep
    private native String[] genP10PubKeyNative(String alias, int algorithm,
                                               int keyLength, String subject,
                                               String pin);

    /**
     * Get the public key of the P10 request by given alias.
     *
     * @param alias alias
     * @return public key data
     */
    @Keep
    private native byte[] getP10RequestPublicKeyNative(String alias);

    public byte[] getP10RequestPublicKey(String alias) {
        return getP10RequestPublicKeyNative(alias);
    }

    /**
     * Decrypt cipher data.
     *
     * @param pinCipher   pin cipher
     * @param alias       alias
     * @param encryptData data to be decrypted
     * @return decrypted cipher data
     */
    @Keep
    private native byte[] certDecryptCipherNative(String pinCipher, String alias,
                                                  byte[] encryptData);

    /**
     * Decrypt cipher data.
     *
     * @param pin        PIN
     * @param alias      alias
     * @param cipherData cipherData in Base64 String
     */
    public void decryptCipherData(@NonNull String pin, @NonNull String alias,
                                  @NonNull String cipherData,
                                  @NonNull Result.ResultListener listener) {
        // Checks run in this order, so with several bad inputs only the first one's error code is
        // reported.
        if (TextUtils.isEmpty(pin)) {
            listener.handleResult(new Result("IE1040"));
            return;
        }
        if (TextUtils.isEmpty(alias)) {
            listener.handleResult(new Result("IE1037"));
            return;
        }
        if (TextUtils.isEmpty(cipherData)) {
            listener.handleResult(new Result("IE1042"));
            return;
        }
        if (!checkCertExist(alias)) {
            listener.handleResult(new Result("IE1005"));
            return;
        }
        String certPinKey = Util.derivePinKey(alias, pin);
        if (certPinKey == null) {
            listener.handleResult(new Result("IE1039"));
            return;
        }
        byte[] decodeByte = null;
        try {
            // Malformed Base64 throws IllegalArgumentException, which is reported as IE1043 below.
            // Input that decodes to no bytes is IE1041.
            decodeByte = Base64.decode(cipherData, Base64.DEFAULT);
            if (decodeByte == null || decodeByte.length <= 0) {
                listener.handleResult(new Result("IE1041"));
                return;
            }
            byte[] decryptData = certDecryptCipherNative(Util.encryptValue(
                    certPinKey, pin), alias, decodeByte);
            if (decryptData == null || decryptData.length <= 0) {
                listener.handleResult(new Result("IE1029"));
                return;
            }
            // Bytes are decoded with the platform default charset. A result that decodes to an
            // empty string is reported as IE1029, the same as a failed decryption.
            String decryptedData = new String(decryptData);
            if (!TextUtils.isEmpty(decryptedData))
                listener.handleResult(new Result("000000", decryptedData));
            else
                listener.handleResult(new Result("IE1029"));
        } catch (IllegalArgumentException e) {
            listener.handleResult(new Result("IE1043"));
            return;
        }
    }

    public void requestCert(@NonNull String alias, String ctId, String tel, @NonNull String pin, @NonNull Result.ResultListener listener) {
        // The alias is stored before the request is sent, so it persists even if the request
        // fails.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
        preferences.edit().putString("alias", alias).apply();
        // Without ctId, the DN falls back to the stored "userName", which the first successful
        // request sets to its alias, so before that the alias itself; either way the device
        // identifier is appended after "@".
        String dn = TextUtils.isEmpty(ctId) ? preferences.getString("userName", alias)
                .concat("@").concat(Util.getIdentifier(IMSSdk.mContext)) : ctId.concat("@")
                .concat(Util.getIdentifier(IMSSdk.mContext));
        String p10 = createP10(alias, dn, pin);
        if (TextUtils.isEmpty(p10)) {
            listener.handleResult(new Result("IE1002"));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", alias);
        if (!TextUtils.isEmpty(ctId))
            params.put("name", ctId);
        if (!TextUtils.isEmpty(tel))
            params.put("mobile", tel);
        params.put("p10", p10);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        String url = IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/" + IMSSdk.APP_NAME;
        // The HN endpoint is used only when both ctId and tel are present.
        if (TextUtils.isEmpty(ctId) || TextUtils.isEmpty(tel)) {
            url += "/cert/requestCert.action";
        } else {
            url += "/cert/requestCertHN.action";
        }
        RequestClient.getInstance().post(url, params, listener, new Result.ResultParser() {
            @Override
            public Result parseResult(Object data) {
                return parseCertResponse((JSONObject) data);
            }

            public Result parseCertResponse(JSONObject jsonObject) {
                try {
                    //请求成功后，会返回包含证书(p7b格式)的json对象
                    if (jsonObject.getString("resultcode").equals("000000")) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(IMSSdk.mContext);
                        // "userName" is written only once, on the first successful response, and
                        // is never overwritten afterwards.
                        if (TextUtils.isEmpty(preferences.getString("userName", null))) {
                            preferences.edit().putString("userName", alias).apply();
                        }

                        // A failed local import reports IE1003 instead of the server's resultcode.
                        if (!importCert(jsonObject.getString("p7b"), alias)) {
                            return new Result("IE1003");
                        }
                    }

                    return new Result(jsonObject.getString("resultcode"));
                } catch (JSONException e) {
                    // Missing JSON keys escape parseResult as unchecked exceptions through
                    // sneakyThrow.
                    throw sneakyThrow(e);
                }
            }

            // Rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The unchecked cast is erased, so the original checked exception is thrown
                // unchanged. The caller's "throw" only tells the compiler the path ends.
                throw (T) thrown;
            }
        });
    }

    public void requestDoubleCert(@NonNull String userName, @NonNull String alias, @NonNull
            String ctId, @NonNull String tel, @NonNull String pin, @NonNull Result.ResultListener listener) {
        if (TextUtils.isEmpty(userName)) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(pin)) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        // The DN is built from userName plus "@" and the device identifier, and only the first
        // request string is sent.
        String dn = userName.concat("@").concat(Util.getIdentifier(IMSSdk.mContext));
        String[] p10 = createP10DoubleCert(alias, dn, pin, "SM3withSM2", 256);
        if (p10 == null || TextUtils.isEmpty(p10[0])) {
            listener.handleResult(new Result("IE1002"));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("p10", p10[0]);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        String url = IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/" + IMSSdk.APP_NAME;
        // Here tel alone selects the HN endpoint; name and mobile are added only on that path and
        // only when non-empty.
        if (TextUtils.isEmpty(tel)) {
            url += "/cert/requestCert.action";
        } else {
            if (!TextUtils.isEmpty(ctId))
                params.put("name", ctId);
            if (!TextUtils.isEmpty(tel))
                params.put("mobile", tel);
            url += "/cert/requestCertHN.action";
        }
        RequestClient.getInstance().post(url, params, listener, new Result.ResultParser() {
            @Override
            public Result parseResult(Object data) {
                return parseCertResponse((JSONObject) data);
            }

            public Result parseCertResponse(JSONObject jsonObject) {
                String resultCode = "";
                try {
                    // A server error is reported as its resultcode; on success all four fields are
                    // required.
                    if (!jsonObject.getString("resultcode").equals("000000")) {
                        return new Result(jsonObject.getString("resultcode"));
                    }
                    String p7bCert = jsonObject.getString("p7b");
                    String gmData = jsonObject.getString("p7dataenc");
                    String singEnvEnc = jsonObject.getString("encprivatekey");
                    String encEnvEnc = jsonObject.getString("tempukey");
                    // The PIN key is derived again when the response arrives, since its envelope
                    // encrypts the PIN passed to the import.
                    String certPinKey = Util.derivePinKey(alias, pin);
                    if (TextUtils.isEmpty(certPinKey)) {
                        if (TextUtils.equals(IMSSdk.RESULT_CODE, "RS0102")) {
                            return new Result("RS0102");
                        }
                        return new Result("IE1033");
                    }
                    // The server's resultcode is reported only when the import succeeds; a failed
                    // import always reports IE1003.
                    if (importDoubleCert(p7bCert, gmData, singEnvEnc, encEnvEnc, alias,
                            Util.encryptValue(certPinKey, pin))) {
                        resultCode = jsonObject.getString("resultcode");
                    } else {
                        resultCode = "IE1003";
                    }
                    return new Result(resultCode);
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
            }

            // Rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });

    }

    public void updateCert(@NonNull String alias, @NonNull String pin, @NonNull Result.ResultListener listener) {
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(pin)) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        // Renewal reuses the subject returned by getCertInfo with flag 0 as the DN of the new
        // request.
        String p10 = createP10(alias, getCertInfo(alias, 0), pin);
        if (TextUtils.isEmpty(p10)) {
            listener.handleResult(new Result("IE1002"));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", alias);
        params.put("p10", p10);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        String url = IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/" + IMSSdk.APP_NAME + "/cert/updateCert.action";
        RequestClient.getInstance().post(url, params, listener, new Result.ResultParser() {
            @Override
            public Result parseResult(Object data) {
                return parseCertResponse((JSONObject) data);
            }

            public Result parseCertResponse(JSONObject jsonObject) {
                String resultCode = "";
                try {
                    // The p7b is imported only when resultcode is "000000"; the server code is
                    // reported unless that import fails, which reports IE1003.
                    if (jsonObject.getString("resultcode").equals("000000")) {
                        resultCode = importCert(jsonObject.getString("p7b"), alias)
                                ? jsonObject.getString("resultcode") : "IE1003";
                    } else {
                        resultCode = jsonObject.getString("resultcode");
                    }
                    return new Result(resultCode);
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
            }

            // Rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    public void updateDoubleCert(@NonNull String userName, @NonNull String alias, @NonNull String pin, @NonNull Result.ResultListener listener) {
        if (TextUtils.isEmpty(userName)) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        if (TextUtils.isEmpty(alias) || TextUtils.isEmpty(pin)) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        // The PIN is verified before anything else is built, so a wrong PIN ends with IE1010 and
        // no network request. 10000 is the success value of checkPIN.
        int pinCode = checkPIN(alias, pin);
        if (10000 != pinCode) {
            listener.handleResult(new Result("IE1010"));
            return;
        }
        String dn = getCertInfo(alias, 0);
        // Takes the value of the first component starting with "CN". For example, "CN=user@device,
        // O=Org" gives "user@device". The new request uses only that CN value as its DN, not the
        // full subject string. The split assumes components are separated by a comma followed by
        // one space.
        String[] rdns = dn.split(", ");
        String cn = null;
        for (String rdn : rdns) {
            if (rdn != null && rdn.startsWith("CN")) {
                cn = rdn.split("=")[1];
                break;
            }
        }
        if (TextUtils.isEmpty(cn)) {
            listener.handleResult(new Result("IE1002", "无法找到原证书DN"));
            return;
        }
        String[] p10 = createP10DoubleCert(alias, cn, pin, "SM3withSM2", 256);
        if (p10 == null || TextUtils.isEmpty(p10[0])) {
            listener.handleResult(new Result("IE1002"));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("p10", p10[0]);
        params.put("imei", Util.getIdentifier(IMSSdk.mContext));
        String url = IMSSdk.PROTOCOL + "://" + IMSSdk.HOST + "/" + IMSSdk.APP_NAME + "/cert/updateCert.action";
        RequestClient.getInstance().post(url, params, listener, new Result.ResultParser() {
            @Override
            public Result parseResult(Object data) {
                return parseCertResponse((JSONObject) data);
            }

            public Result parseCertResponse(JSONObject jsonObject) {
                String resultCode = "";
                try {
                    // The response handling is the same as requestDoubleCert: a server error keeps
                    // its resultcode, every field is required, and import failure becomes IE1003.
                    if (!jsonObject.getString("resultcode").equals("000000")) {
                        return new Result(jsonObject.getString("resultcode"));
                    }
                    String p7bCert = jsonObject.getString("p7b");
                    String gmData = jsonObject.getString("p7dataenc");
                    String singEnvEnc = jsonObject.getString("encprivatekey");
                    String encEnvEnc = jsonObject.getString("tempukey");
                    String certPinKey = Util.derivePinKey(alias, pin);
                    if (TextUtils.isEmpty(certPinKey)) {
                        if (TextUtils.equals(IMSSdk.RESULT_CODE, "RS0102")) {
                            return new Result("RS0102");
                        }
                        return new Result("IE1033");
                    }
                    if (importDoubleCert(p7bCert, gmData, singEnvEnc, encEnvEnc, alias,
                            Util.encryptValue(certPinKey, pin))) {
                        resultCode = jsonObject.getString("resultcode");
                    } else {
                        resultCode = "IE1003";
                    }
                    return new Result(resultCode);
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
            }

            // Rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    public String[] getAlias() {
        return getAliasNative();
    }

    @Keep
    private native String[] getAliasNative();

    @Keep
    private native String[] getCertsNative();

    public X509Certificate[] getCerts() {
        // A null or empty result from native code gives null, never an empty array. One unparsable
        // entry discards the whole array and also returns null.
        String[] certsNative = getCertsNative();
        if (certsNative != null && certsNative.length > 0) {
            X509Certificate[] certificates = new X509Certificate[certsNative.length];
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < certsNative.length; i++) {
                    // Each entry is parsed from its own string's bytes, so entries must be in a
                    // text form the X.509 factory accepts.
                    certificates[i] = (X509Certificate) certificateFactory.generateCertificate(
                            new ByteArrayInputStream(certsNative[i].getBytes()));
                }
            } catch (CertificateException e) {
                e.printStackTrace();
                return null;
            }
            return certificates;
        }
        return null;
    }

    @Keep
    private native String getEncryptCertNative(String alias);

    @Keep
    private native byte[] certEncryptDataNative(String encryptCert, byte[] plainData);

    public void encryptData(@NonNull String alias, @NonNull String data,
                            @NonNull Result.ResultListener resultListener) {

        if (TextUtils.isEmpty(alias)) {
            resultListener.handleResult(new Result("IE1037"));
            return;
        }

        if (TextUtils.isEmpty(data)) {
            resultListener.handleResult(new Result("IE1038"));
            return;
        }

        // An alias with no encryption certificate is reported as IE1005, the same code used when a
        // certificate does not exist.
        String encryptCert = getEncryptCertNative(alias);
        if (TextUtils.isEmpty(encryptCert)) {
            resultListener.handleResult(new Result("IE1005"));
            return;
        }

        // Plain data is encoded with the platform default charset. Base64.DEFAULT inserts line
        // breaks into longer output.
        byte[] encrypt = certEncryptDataNative(encryptCert, data.getBytes());
        String encryptData = encrypt == null ? null : Base64.encodeToString(encrypt, Base64.DEFAULT);
        if (!TextUtils.isEmpty(encryptData)) {
            resultListener.handleResult(new Result("000000", encryptData));
        } else {
            resultListener.handleResult(new Result("IE1030"));
        }
    }

    @Keep
    private native byte[] exportPFXNative(String alias, String pin);

    @Keep
    private native boolean setStatusNative(String alias, String status);

    @Keep
    private native String getStatusNative(String alias);

    @Keep
    private native boolean importPfxCertNative(String alias, String pin, String pfx);

    @Keep
    private native byte[] getPublicKeyWithCertNative(String alias);

    @Keep
    private native boolean clearDataNative(String alias);

    @Keep
    private native boolean importHomoCertNative(String signCert, String encryptCert, String signKey, String encryptKey, String alias);

    public boolean clearData(@NonNull String alias) {
        return clearDataNative(alias);
    }

}
