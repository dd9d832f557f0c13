/*
 * Part of the stand-ins for the Infosec native libraries (cryptoGM.c, InfosecSMT.c): JNI byte
 * arrays, Base64 and SM2 keys, signatures and encryption on Debian's OpenSSL 3.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/param_build.h>

/* The user id of GM/T 0009 that SM2 signatures use when none is given. */
#define SM2_ID "1234567812345678"

/* A copy of a Java byte array (never NULL; *n = 0 for a null array). */
static inline unsigned char *jbytes(JNIEnv *env, jbyteArray a, int *n)
{
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    unsigned char *p = malloc(*n + 1);
    if (*n) (*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *) p);
    return p;
}

/* A Java byte array, or null for no bytes. */
static inline jbyteArray jbarray(JNIEnv *env, const unsigned char *p, size_t n)
{
    if (!p || !n) return NULL;
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
    return a;
}

static inline char *b64enc(const unsigned char *p, int n)
{
    char *s = malloc(4 * ((n + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *) s, p, n);
    return s;
}

/* Decodes Base64 with or without line breaks; NULL when it is not Base64. */
static inline unsigned char *b64dec(const char *s, int *n)
{
    int len = strlen(s), m = 0, k = 0;
    unsigned char *p = malloc(len / 4 * 3 + 4);
    EVP_ENCODE_CTX *c = EVP_ENCODE_CTX_new();
    EVP_DecodeInit(c);
    if (EVP_DecodeUpdate(c, p, &m, (const unsigned char *) s, len) < 0 || EVP_DecodeFinal(c, p + m, &k) < 0) {
        free(p);
        p = NULL;
    }
    EVP_ENCODE_CTX_free(c);
    *n = m + k;
    return p;
}

/* The 64-byte X||Y form of an SM2 public key. */
static inline int sm2_pub64(EVP_PKEY *pk, unsigned char out[64])
{
    unsigned char pt[65];
    size_t n = 0;
    if (!EVP_PKEY_get_octet_string_param(pk, OSSL_PKEY_PARAM_PUB_KEY, pt, sizeof pt, &n) || n != 65) return 0;
    memcpy(out, pt + 1, 64);
    return 1;
}

/* An SM2 key from a 32-byte private key and/or a 64-byte X||Y public key; the public key is
 * computed from the private one when it is not given. */
static inline EVP_PKEY *sm2_key(const unsigned char *priv, int privlen, const unsigned char *pub, int publen)
{
    EVP_PKEY *pk = NULL;
    unsigned char pt[65] = {4};
    BIGNUM *d = priv && privlen == 32 ? BN_bin2bn(priv, 32, NULL) : NULL;
    EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
    OSSL_PARAM_BLD *b = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    if (pub && publen == 64) {
        memcpy(pt + 1, pub, 64);
    } else if (d && !pub) {
        EC_POINT *q = EC_POINT_new(g);
        EC_POINT_mul(g, q, d, NULL, NULL, NULL);
        EC_POINT_point2oct(g, q, POINT_CONVERSION_UNCOMPRESSED, pt, 65, NULL);
        EC_POINT_free(q);
    } else {
        goto end;
    }
    OSSL_PARAM_BLD_push_utf8_string(b, OSSL_PKEY_PARAM_GROUP_NAME, "SM2", 0);
    OSSL_PARAM_BLD_push_octet_string(b, OSSL_PKEY_PARAM_PUB_KEY, pt, 65);
    if (d) OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_PRIV_KEY, d);
    params = OSSL_PARAM_BLD_to_param(b);
    if (EVP_PKEY_fromdata_init(ctx) <= 0
            || EVP_PKEY_fromdata(ctx, &pk, d ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, params) <= 0)
        pk = NULL;
end:
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(b);
    EVP_PKEY_CTX_free(ctx);
    EC_GROUP_free(g);
    BN_free(d);
    return pk;
}

/* SM3withSM2 signature (DER) of a message under the given user id, or its check (verify != 0,
 * *sig and *siglen in). Returns 1 on success. */
static inline int sm2_sign(EVP_PKEY *pk, const unsigned char *id, size_t idlen, const unsigned char *m, size_t mlen,
                    unsigned char **sig, size_t *siglen, int verify)
{
    int ok = 0;
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    EVP_PKEY_CTX *pctx = EVP_PKEY_CTX_new(pk, NULL);
    if (!idlen) {
        id = (const unsigned char *) SM2_ID;
        idlen = strlen(SM2_ID);
    }
    if (EVP_PKEY_CTX_set1_id(pctx, id, idlen) > 0) {
        EVP_MD_CTX_set_pkey_ctx(md, pctx);
        if (verify) {
            ok = EVP_DigestVerifyInit(md, NULL, EVP_sm3(), NULL, pk) > 0
                 && EVP_DigestVerify(md, *sig, *siglen, m, mlen) == 1;
        } else if (EVP_DigestSignInit(md, NULL, EVP_sm3(), NULL, pk) > 0
                   && EVP_DigestSign(md, NULL, siglen, m, mlen) > 0) {
            *sig = malloc(*siglen);
            ok = EVP_DigestSign(md, *sig, siglen, m, mlen) > 0;
        }
    }
    EVP_MD_CTX_free(md);
    EVP_PKEY_CTX_free(pctx);
    return ok;
}

/* SM2 encryption (to the public key) or decryption (with the private key); the ciphertext is the
 * DER form of GM/T 0009. NULL on failure. */
static inline unsigned char *sm2_crypt(EVP_PKEY *pk, int encrypt, const unsigned char *in, size_t n, size_t *outlen)
{
    unsigned char *out = NULL;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(pk, NULL);
    int (*op)(EVP_PKEY_CTX *, unsigned char *, size_t *, const unsigned char *, size_t) =
            encrypt ? EVP_PKEY_encrypt : EVP_PKEY_decrypt;
    if (n && (encrypt ? EVP_PKEY_encrypt_init(c) : EVP_PKEY_decrypt_init(c)) > 0 && op(c, NULL, outlen, in, n) > 0) {
        out = malloc(*outlen);
        if (op(c, out, outlen, in, n) <= 0) {
            free(out);
            out = NULL;
        }
    }
    EVP_PKEY_CTX_free(c);
    return out;
}

/* SM4 with a 16-byte key: CBC with PKCS#7 padding when an IV is given, ECB without padding when
 * not. NULL on failure. */
static inline unsigned char *sm4_crypt(int encrypt, const unsigned char *key, const unsigned char *iv,
                                const unsigned char *in, int n, int *outlen)
{
    int k = 0;
    unsigned char *out = malloc(n + 32);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    if (EVP_CipherInit_ex(c, iv ? EVP_sm4_cbc() : EVP_sm4_ecb(), NULL, key, iv, encrypt) <= 0
            || EVP_CIPHER_CTX_set_padding(c, iv != NULL) <= 0
            || EVP_CipherUpdate(c, out, outlen, in, n) <= 0 || EVP_CipherFinal_ex(c, out + *outlen, &k) <= 0) {
        free(out);
        out = NULL;
    }
    *outlen += k;
    EVP_CIPHER_CTX_free(c);
    return out;
}
