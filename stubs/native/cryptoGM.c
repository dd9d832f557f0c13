// libs: -lcrypto
/*
 * Stand-in for Infosec's native GM algorithm library (libcryptoGM.so, loaded by IMSSdk): the
 * natives of cn.com.brivotia.mobile.android.algorithm.SM2, SM3 and SM4 that their public methods
 * reach, handing the work to Debian's OpenSSL 3. SM2 keys are raw: a 32-byte private key and a
 * 64-byte X||Y public key; ciphertexts are GM/T 0009 DER, signatures DER.
 */
#include "gm.h"
#include <openssl/rand.h>

#define SM2(name) Java_cn_com_brivotia_mobile_android_algorithm_SM2_##name
#define SM4(name) Java_cn_com_brivotia_mobile_android_algorithm_SM4_##name

/* A new key pair as private key || public key, or null. */
static jbyteArray key_pair(JNIEnv *env)
{
    unsigned char out[96];
    BIGNUM *d = NULL;
    EVP_PKEY *pk = EVP_PKEY_Q_keygen(NULL, NULL, "SM2");
    jbyteArray res = NULL;
    if (pk && EVP_PKEY_get_bn_param(pk, OSSL_PKEY_PARAM_PRIV_KEY, &d) && BN_bn2binpad(d, out, 32) == 32
            && sm2_pub64(pk, out + 32))
        res = jbarray(env, out, sizeof out);
    BN_free(d);
    EVP_PKEY_free(pk);
    return res;
}

JNIEXPORT jbyteArray JNICALL SM2(genKeyPairNative)(JNIEnv *env, jobject self)
{
    return key_pair(env);
}

/* The seed is mixed into the random generator before the key is drawn. */
JNIEXPORT jbyteArray JNICALL SM2(genKeyPairWithSeedNative)(JNIEnv *env, jobject self, jbyteArray seed)
{
    int n;
    unsigned char *s = jbytes(env, seed, &n);
    RAND_seed(s, n);
    free(s);
    return key_pair(env);
}

static jbyteArray sm2_crypt_j(JNIEnv *env, jbyteArray data, jbyteArray key, int encrypt)
{
    int n, kn;
    size_t outlen = 0;
    unsigned char *in = jbytes(env, data, &n), *k = jbytes(env, key, &kn), *out = NULL;
    EVP_PKEY *pk = encrypt ? sm2_key(NULL, 0, k, kn) : sm2_key(k, kn, NULL, 0);
    if (pk) out = sm2_crypt(pk, encrypt, in, n, &outlen);
    jbyteArray res = jbarray(env, out, outlen);
    EVP_PKEY_free(pk);
    free(in);
    free(k);
    free(out);
    return res;
}

JNIEXPORT jbyteArray JNICALL SM2(encodeNative)(JNIEnv *env, jobject self, jbyteArray data, jbyteArray pub)
{
    return sm2_crypt_j(env, data, pub, 1);
}

JNIEXPORT jbyteArray JNICALL SM2(decodeNative)(JNIEnv *env, jobject self, jbyteArray cipher, jbyteArray priv)
{
    return sm2_crypt_j(env, cipher, priv, 0);
}

/* Signs with the user id given (the default id when it is empty). */
JNIEXPORT jbyteArray JNICALL SM2(signNative)(JNIEnv *env, jobject self, jbyteArray msg, jbyteArray priv, jbyteArray uid)
{
    int n, kn, idn;
    size_t siglen = 0;
    unsigned char *m = jbytes(env, msg, &n), *k = jbytes(env, priv, &kn), *id = jbytes(env, uid, &idn), *sig = NULL;
    EVP_PKEY *pk = sm2_key(k, kn, NULL, 0);
    jbyteArray res = pk && sm2_sign(pk, id, idn, m, n, &sig, &siglen, 0) ? jbarray(env, sig, siglen) : NULL;
    EVP_PKEY_free(pk);
    free(m);
    free(k);
    free(id);
    free(sig);
    return res;
}

/* Checks a signature made under the default user id. */
JNIEXPORT jboolean JNICALL SM2(verifyNative)(JNIEnv *env, jobject self, jbyteArray msg, jbyteArray sign, jbyteArray pub)
{
    int n, sn, kn;
    unsigned char *m = jbytes(env, msg, &n), *sig = jbytes(env, sign, &sn), *k = jbytes(env, pub, &kn);
    size_t siglen = sn;
    EVP_PKEY *pk = sm2_key(NULL, 0, k, kn);
    jboolean ok = pk && sn && sm2_sign(pk, NULL, 0, m, n, &sig, &siglen, 1);
    EVP_PKEY_free(pk);
    free(m);
    free(sig);
    free(k);
    return ok;
}

/* The e value of an SM2 signature, SM3(Z || M), for the message M (the first argument) and the
 * signer's public key, Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) with the default id. */
JNIEXPORT jbyteArray JNICALL SM2(getENative)(JNIEnv *env, jobject self, jbyteArray msg, jbyteArray pub)
{
    int n, kn, idbits = 8 * strlen(SM2_ID);
    unsigned char *m = jbytes(env, msg, &n), *k = jbytes(env, pub, &kn), z[2 + 16 + 6 * 32], e[32];
    unsigned int zlen = 32;
    jbyteArray res = NULL;
    EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
    BIGNUM *p = BN_new(), *a = BN_new(), *b = BN_new(), *x = BN_new(), *y = BN_new();
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    if (kn == 64 && EC_GROUP_get_curve(g, p, a, b, NULL)
            && EC_POINT_get_affine_coordinates(g, EC_GROUP_get0_generator(g), x, y, NULL)) {
        z[0] = idbits >> 8;
        z[1] = idbits & 0xff;
        memcpy(z + 2, SM2_ID, 16);
        BN_bn2binpad(a, z + 18, 32);
        BN_bn2binpad(b, z + 50, 32);
        BN_bn2binpad(x, z + 82, 32);
        BN_bn2binpad(y, z + 114, 32);
        memcpy(z + 146, k, 64);
        EVP_Digest(z, sizeof z, e, &zlen, EVP_sm3(), NULL);
        EVP_DigestInit_ex(md, EVP_sm3(), NULL);
        EVP_DigestUpdate(md, e, 32);
        EVP_DigestUpdate(md, m, n);
        EVP_DigestFinal_ex(md, e, &zlen);
        res = jbarray(env, e, 32);
    }
    EVP_MD_CTX_free(md);
    BN_free(p);
    BN_free(a);
    BN_free(b);
    BN_free(x);
    BN_free(y);
    EC_GROUP_free(g);
    free(m);
    free(k);
    return res;
}

JNIEXPORT jbyteArray JNICALL Java_cn_com_brivotia_mobile_android_algorithm_SM3_digestNative(JNIEnv *env, jobject self,
                                                                                            jbyteArray msg)
{
    int n;
    unsigned int len = 0;
    unsigned char *m = jbytes(env, msg, &n), d[32];
    jbyteArray res = EVP_Digest(m, n, d, &len, EVP_sm3(), NULL) ? jbarray(env, d, len) : NULL;
    free(m);
    return res;
}

/* A random 16-byte key; the seed is mixed into the random generator first. */
JNIEXPORT jbyteArray JNICALL SM4(genSecretKeyNative)(JNIEnv *env, jobject self, jbyteArray seed)
{
    int n;
    unsigned char *s = jbytes(env, seed, &n), key[16];
    RAND_seed(s, n);
    free(s);
    return RAND_bytes(key, 16) == 1 ? jbarray(env, key, 16) : NULL;
}

/* SM4-CBC with PKCS#7 padding; the key and the IV are 16 bytes. */
static jbyteArray sm4_j(JNIEnv *env, jbyteArray data, jbyteArray key, jbyteArray iv, int encrypt)
{
    int n, kn, ivn, outlen = 0;
    unsigned char *in = jbytes(env, data, &n), *k = jbytes(env, key, &kn), *v = jbytes(env, iv, &ivn), *out = NULL;
    if (kn == 16 && ivn == 16) out = sm4_crypt(encrypt, k, v, in, n, &outlen);
    jbyteArray res = jbarray(env, out, outlen);
    free(in);
    free(k);
    free(v);
    free(out);
    return res;
}

JNIEXPORT jbyteArray JNICALL SM4(encodeNative)(JNIEnv *env, jobject self, jbyteArray data, jbyteArray key, jbyteArray iv)
{
    return sm4_j(env, data, key, iv, 1);
}

JNIEXPORT jbyteArray JNICALL SM4(decodeNative)(JNIEnv *env, jobject self, jbyteArray cipher, jbyteArray key, jbyteArray iv)
{
    return sm4_j(env, cipher, key, iv, 0);
}
