/*
 * Produces the MD5 of a byte array as 32 lowercase hex characters, or null if hashing throws, for
 * instance on null input.
 */
package com.evnera.app.zsd.util;

import java.security.MessageDigest;

public class Md5Utils {

    public static String md5(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(data);
            byte[] digest = md.digest();
            return toHex(digest);
        } catch (Exception e) {
            return null;
        }
    }


    public static String toHex(byte[] digest) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] str = new char[digest.length * 2];
        int k = 0;
        for (byte b : digest) {
            // >>> binds tighter than &, so the high nibble is shifted down and then masked; byte
            // 0xA3 yields "a3".
            str[k++] = hexDigits[b >>> 4 & 0xf];
            str[k++] = hexDigits[b & 0xf];
        }
        return new String(str);
    }
}
