/*
 * Robolectric tests for the SM2, SM3 and SM4 classes, each run after the SDK is initialized
 * against a local address. The SM2 test makes a random and a seeded key pair, round-trips a
 * message through encryption and signing, and rebuilds the signed hash e by hand from
 * BouncyCastle's curve constants. The other two check one SM3 digest and an SM4 round trip.
 * Results come back as Base64 text, so b64 turns them into bytes before they are compared.
 */
package cn.com.brivotia.mobile.android.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.util.SparseArray;

import cn.com.brivotia.mobile.android.IMSSdk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.util.BigIntegers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GmAlgorithmTest {
    /**
     * The fixed plain text is 23 UTF-8 bytes: six 3-byte characters, three digits and two spaces.
     * Every round trip below uses it.
     */
    private static final byte[] MSG = "转账 100 元给李雷".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() {
        // loads the native libraries the algorithm classes bind to
        assertTrue(IMSSdk.initialization(RuntimeEnvironment.getApplication(), "127.0.0.1", "ca", ""));
    }

    private static byte[] b64(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }

    @Test
    public void sm2KeysEncryptionSignaturesAndE() throws Exception {
        SM2 sm2 = new SM2();
        // Key pairs come back keyed 0 for the 32-byte private key and 1 for the 64-byte public
        // key, which is x then y with no prefix byte.
        SparseArray<byte[]> keys = sm2.genKeyPair("");
        SparseArray<byte[]> seeded = sm2.genKeyPair("用户的种子");
        assertEquals(32, keys.get(0).length);
        assertEquals(64, keys.get(1).length);
        assertEquals(64, seeded.get(1).length);
        assertFalse(java.util.Arrays.equals(keys.get(1), seeded.get(1)));

        String cipher = sm2.encode(MSG, keys.get(1));
        assertArrayEquals(MSG, b64(sm2.decode(b64(cipher), keys.get(0))));
        // Decrypting with the other pair's private key is expected to give null rather than wrong
        // bytes.
        assertNull(sm2.decode(b64(cipher), seeded.get(0)));

        byte[] sig = b64(sm2.sign(MSG, keys.get(0), "1234567812345678".getBytes()));
        assertTrue(sm2.verify(MSG, sig, keys.get(1)));
        assertFalse(sm2.verify("转账 900 元给李雷".getBytes(StandardCharsets.UTF_8), sig, keys.get(1)));
        assertFalse(sm2.verify(MSG, sig, seeded.get(1)));
        // verify takes no user ID, so a signature made under a different ID must fail against it.
        assertFalse(sm2.verify(MSG, b64(sm2.sign(MSG, keys.get(0), "alice@zsd".getBytes())), keys.get(1)));

        // e = SM3(Z || M), Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA)
        X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // ENTL is the ID's length in bits as two big-endian bytes: 16 ASCII bytes × 8 = 128,
        // written as 0x00 0x80.
        z.write(new byte[]{0, (byte) 128});
        z.write("1234567812345678".getBytes());
        z.write(BigIntegers.asUnsignedByteArray(32, p.getCurve().getA().toBigInteger()));
        z.write(BigIntegers.asUnsignedByteArray(32, p.getCurve().getB().toBigInteger()));
        // The uncompressed point is 65 bytes, 0x04 followed by x and y. Offset 1 with length 64
        // drops the prefix, so the layout matches the public key.
        z.write(p.getG().getEncoded(false), 1, 64);
        z.write(keys.get(1));
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        e.write(b64(new SM3().digest(z.toByteArray())));
        e.write(MSG);
        // Both sides are Base64 text, so equal strings mean equal digests.
        assertEquals(new SM3().digest(e.toByteArray()), sm2.getE(MSG, keys.get(1)));
    }

    @Test
    public void sm3Digest() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                org.bouncycastle.util.encoders.Hex.toHexString(b64(new SM3().digest("abc".getBytes()))));
    }

    @Test
    public void sm4KeyEncryptionAndWrongKey() {
        SM4 sm4 = new SM4();
        byte[] key = b64(sm4.genSecretKey("seed".getBytes()));
        byte[] other = b64(sm4.genSecretKey(null));
        byte[] iv = "0123456789abcdef".getBytes();
        assertEquals(16, key.length);
        assertNotEquals(Base64.encodeToString(key, 0), Base64.encodeToString(other, 0));
        byte[] cipher = b64(sm4.encode(MSG, key, iv));
        // The 23-byte message pads out to two 16-byte blocks, which gives 32 bytes of cipher text.
        assertEquals(32, cipher.length);
        assertArrayEquals(MSG, b64(sm4.decode(cipher, key, iv)));
        String wrong = sm4.decode(cipher, other, iv);
        // A wrong key may give null or bytes that differ from the message; either outcome passes.
        assertTrue(wrong == null || !java.util.Arrays.equals(MSG, b64(wrong)));
    }
}
