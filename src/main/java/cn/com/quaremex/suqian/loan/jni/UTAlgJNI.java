/*
 * Declares static native entry points that each take one or two strings and return a string; their
 * bodies live in native code and are bound by the JVM on first call.
 */
package cn.com.quaremex.suqian.loan.jni;

public class UTAlgJNI {
    public native static String encryptAttach(String path, String base64Key);
    public native static String encrypt(String s);
    public native static String decrypt(String cipherText);
    public native static String encrypt2(String s, String base64Key);
    public native static String decrypt2(String cipherText);
    public native static String encrypt3(String s);
    public native static String decrypt3(String cipherText);
}
