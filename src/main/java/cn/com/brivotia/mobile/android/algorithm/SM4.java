package cn.com.brivotia.mobile.android.algorithm;

import android.support.annotation.Keep;
import android.util.Base64;

/**
 * Description：<p>SM4算法主要用来提供SM4加解密操作
 */
@Keep
public class SM4 {
    /**
     * 生成SM4 的secretKey
     *
     * @param seed 种子
     * @return secretKey
     */
    public String genSecretKey(byte[] seed) {
        // The key comes back as Base64 text. Decode it before passing it as secretKey to encode or
        // decode.
        byte[] res = genSecretKeyNative(seed);
        if (null != res && res.length > 0) {
            return Base64.encodeToString(res, Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * SM4加密
     *
     * @param data       原始数据
     * @param secretKey  密钥
     * @param initVector 初始向量
     * @return 密文
     */
    public String encode(byte[] data, byte[] secretKey, byte[] initVector) {
        byte[] res = encodeNative(data, secretKey, initVector);
        // Returns null for both failure and empty output. Otherwise the result is single-line
        // Base64.
        if (null != res && res.length > 0) {
            return Base64.encodeToString(res, Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * SM4解密
     *
     * @param cipher     密文
     * @param secretKey  密钥
     * @param initVector 初始向量
     * @return 原始数据
     */
    public String decode(byte[] cipher, byte[] secretKey, byte[] initVector) {
        byte[] res = decodeNative(cipher, secretKey, initVector);
        // Returns the plaintext Base64-encoded, so an empty plaintext also comes back as null.
        if (null != res && res.length > 0) {
            return Base64.encodeToString(res, Base64.NO_WRAP);
        }
        return null;
    }

    @Keep
    private native byte[] genSecretKeyNative(byte[] seed);

    @Keep
    private native byte[] encodeNative(byte[] data, byte[] secretKey, byte[] initVector);

    @Keep
    private native byte[] decodeNative(byte[] cipher, byte[] secretKey, byte[] initVector);
}
