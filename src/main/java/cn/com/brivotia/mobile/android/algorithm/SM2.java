/*
 * Wraps native SM2 routines. Each public method passes raw bytes to a private native method. When
 * the native result is non-null and non-empty, byte results come back as Base64 without line
 * wrapping; otherwise the method returns null. genKeyPair splits the native output into a private
 * part and a public part. verify returns the native boolean unchanged.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import java.util.Arrays;

/**
 * Description：<p>SM2算法主要用来提供SM2加解密、签验名操作
 */
@Keep
public class SM2 {

    /**
     * 生成密钥对
     *
     * @param seed 种子,可传空
     * @return SparseArray&lt;byte[]&gt; 包含私钥、公钥 key(0:私钥, 1:公钥)
     */
    public SparseArray<byte[]> genKeyPair(String seed) {
        byte[] res;
        // A null or empty seed selects unseeded generation. A seed string becomes bytes through
        // the platform default charset, so the same seed can give different bytes on devices with
        // different charsets.
        if (TextUtils.isEmpty(seed)) {
            res = genKeyPairNative();
        } else {
            res = genKeyPairWithSeedNative(seed.getBytes());
        }
        if (res != null && res.length > 0) {
            // The first 32 bytes are taken as the private key and the remainder as the public key.
            // For example, a 96-byte result gives a 32-byte private key and a 64-byte public key.
            // A result shorter than 32 bytes makes copyOfRange throw IllegalArgumentException.
            byte[] privateKey = Arrays.copyOf(res, 32);
            byte[] publicKey = Arrays.copyOfRange(res, 32, res.length);
            // Callers read key 0 for the private key and key 1 for the public key.
            SparseArray<byte[]> keySpArray = new SparseArray<>(2);
            keySpArray.put(0, privateKey);
            keySpArray.put(1, publicKey);
            return keySpArray;
        }
        return null;
    }

    /**
     * 加密
     *
     * @param data      原始数据
     * @param publicKey 公钥
     * @return 密文
     */
    public String encode(byte[] data, byte[] publicKey) {
        byte[] res = encodeNative(data, publicKey);
        if (null != res && res.length > 0) {
            return Base64.encodeToString(res, Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * 解密
     *
     * @param cipher     密文
     * @param privateKey 私钥
     * @return 原始数据
     */
    public String decode(byte[] cipher, byte[] privateKey) {
        byte[] res = decodeNative(cipher, privateKey);
        if (null != res && res.length > 0) {
            // The decrypted plaintext is returned Base64-encoded, so callers must decode it to get
            // the original bytes.
            return Base64.encodeToString(res, Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * 签名
     *
     * @param message    原始消息
     * @param prvKey     签名私钥
     * @param customerId 用户ID
     * @return 签名值
     */
    public String sign(byte[] message, byte[] prvKey, byte[] customerId) {
        byte[] res = signNative(message, prvKey, customerId);
        if (null != res && res.length > 0) {
            return Base64.encodeToString(res, Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * 验签
     *
     * @param message   原始消息
     * @param sign      签名值
     * @param publicKey 签名公钥
     * @return true 验签通过 false 不通过
     */
    public boolean verify(byte[] message, byte[] sign, byte[] publicKey) {
        // The native boolean is returned directly, with no Base64 step.
        return verifyNative(message, sign, publicKey);
    }

    /**
     * 获取E值，结果为Base64编码
     */
    public String getE(byte[] modulus, byte[] pubKey) {
        byte[] res = getENative(modulus, pubKey);
        if (null != res && res.length > 0) {
            return Base64.encodeToString(res, Base64.NO_WRAP);
        }
        return null;
    }

    @Keep
    private native byte[] genKeyPairNative();

    @Keep
    private native byte[] genKeyPairWithSeedNative(byte[] seed);

    @Keep
    private native byte[] encodeNative(byte[] data, byte[] publicKey);

    @Keep
    private native byte[] decodeNative(byte[] cipher, byte[] privateKey);

    @Keep
    private native byte[] signNative(byte[] message, byte[] prvKey, byte[] customerId);

    @Keep
    private native boolean verifyNative(byte[] message, byte[] sign, byte[] publicKey);

    @Keep
    private native byte[] getENative(byte[] modulus, byte[] pubKey);

    @Keep
    private native byte[] ans1EncodeNative(byte[] modulus, byte[] lN);
}
