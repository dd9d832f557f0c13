package cn.com.brivotia.mobile.android.sign;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.cert.InfosecCert;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.Util;

/**
 * Signs with the signing key of a certificate in the store: SM3withSM2 over the bytes given.
 */
@Keep
public class InfosecSign {

    /**
     * On success Result("000000", Base64 signature), the signature in the description. IE1013 for
     * empty arguments, IE1005 when the alias has no certificate, IE1039 when it has no PIN key,
     * IE1010 when the PIN does not open the key.
     */
    public void rawHashSign(byte[] hash, String pin, String alias, @NonNull Result.ResultListener listener) {
        if (hash == null || hash.length == 0 || TextUtils.isEmpty(pin) || TextUtils.isEmpty(alias)) {
            listener.handleResult(new Result("IE1013"));
            return;
        }
        if (!new InfosecCert().checkCertExist(alias)) {
            listener.handleResult(new Result("IE1005"));
            return;
        }
        String certPinKey = Util.derivePinKey(alias, pin);
        if (TextUtils.isEmpty(certPinKey)) {
            listener.handleResult(new Result("IE1039"));
            return;
        }
        byte[] sign = rawHashSignNative(Util.encryptValue(certPinKey, pin), alias, hash);
        if (sign == null || sign.length == 0) {
            listener.handleResult(new Result("IE1010"));
            return;
        }
        listener.handleResult(new Result("000000", Base64.encodeToString(sign, Base64.NO_WRAP)));
    }

    @Keep
    private native byte[] rawHashSignNative(String pinCipher, String alias, byte[] hash);
}
