package cn.com.brivotia.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device identity and PIN keys. A PIN reaches the native store only as encryptValue(key, pin):
 * "keyId:Base64(iv || AES-128-CBC(value))", the AES key being the first 16 bytes of SHA-256(key).
 * The key itself is kept in the store, files/infosec/keys/keyId (keyId: the first 16 hex digits of
 * SHA-256(key)), where the native side looks it up to open the value.
 */
public class Util {
    private static final String PREFS = "infosec_util";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A stable id for this install, used as "imei" and in certificate DNs. */
    public static String getIdentifier(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("identifier", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("identifier", id).apply();
        }
        return id;
    }

    /** The PIN key kept for this alias since its key pair was made; null when there is none. */
    public static String derivePinKey(String alias, String pin) {
        return prefs().getString("pinkey_" + alias, null);
    }

    /** Makes and keeps a new PIN key for an alias whose key pair is about to be made. */
    public static String generatePinKey(String alias, String pin) {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        String pinKey = hex(key);
        prefs().edit().putString("pinkey_" + alias, pinKey).commit();
        return pinKey;
    }

    /** Old and new PIN travel under the alias's one key. */
    public static String derivePinKeyForChange(String alias, String oldPin, String newPin) {
        return derivePinKey(alias, oldPin);
    }

    public static String encryptValue(String key, String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            String keyId = hex(digest).substring(0, 16);
            File dir = new File(IMSSdk.mContext.getFilesDir(), "infosec/keys");
            File keyFile = new File(dir, keyId);
            if (!keyFile.exists()) {
                dir.mkdirs();
                FileOutputStream out = new FileOutputStream(keyFile);
                out.write(key.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return keyId + ":" + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences prefs() {
        return IMSSdk.mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
