/*
 * Computes the digest natively and returns it as unwrapped Base64. It returns null when the native
 * call yields null or an empty array.
 */
package cn.com.brivotia.mobile.android.algorithm;

import android.support.annotation.Keep;
import android.util.Base64;

/**
 * Description：<p>SM3算法主要用计算摘要
 */
@Keep
public class SM3 {
    /**
     * 计算摘要
     *
     * @param msg 原始数据
     * @return 摘要值
     */
    public String digest(byte[] msg) {
        byte[] res = digestNative(msg);
        if (null != res && res.length > 0) {
            return Base64.encodeToString(res, Base64.NO_WRAP);
        }
        return null;
    }

    @Keep
    private native byte[] digestNative(byte[] msg);
}
