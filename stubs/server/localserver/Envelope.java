package localserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server's side of the EncDec envelopes "key~|~value~|~sign[~|~extra]" that the native
 * stand-in stubs/native/EncDec.c makes for SecureUtil, sealed and opened the same way (see there):
 * a content key S wrapped under SHA-256(APP_SECRET ":" userKey), the value under S, the sign an
 * HMAC-SHA256 with S over key, value and extra.
 */
public final class Envelope {
    public static final String SEP = "~|~";
    private static final String APP_SECRET = "EncDec stand-in app secret";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Envelope() {
    }

    /** "key~|~value~|~sign" of the text; extra (or null) is signed with it. */
    public static String seal(String userKey, String plain, String extra) throws GeneralSecurityException {
        byte[] s = new byte[32];
        RANDOM.nextBytes(s);
        String key = b64(aes(true, kek(userKey), s));
        String value = b64(aes(true, s, plain.getBytes(StandardCharsets.UTF_8)));
        return key + SEP + value + SEP + mac(s, key, value, extra);
    }

    /** The text of the envelope; null when it does not open or its sign does not match. */
    public static String open(String userKey, String key, String value, String sign, String extra) {
        try {
            byte[] s = aes(false, kek(userKey), Base64.getDecoder().decode(key));
            byte[] expected = mac(s, key, value, extra).getBytes(StandardCharsets.US_ASCII);
            if (s.length != 32 || !MessageDigest.isEqual(expected, sign.getBytes(StandardCharsets.US_ASCII))) {
                return null;
            }
            return new String(aes(false, s, Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] kek(String userKey) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest((APP_SECRET + ":" + userKey).getBytes(StandardCharsets.UTF_8));
    }

    private static String mac(byte[] s, String key, String value, String extra) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(s, "HmacSHA256"));
        String text = key + SEP + value + (extra == null ? "" : SEP + extra);
        return b64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** iv || AES-256-CBC(key, data) when sealing, else the data of such bytes. */
    private static byte[] aes(boolean seal, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        if (seal) {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, 16 + sealed.length);
            System.arraycopy(sealed, 0, out, 16, sealed.length);
            return out;
        }
        if (data.length < 32) {
            throw new GeneralSecurityException("short");
        }
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, data.length - 16);
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
