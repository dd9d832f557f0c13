// Stand-in for the EncDec library behind cn.com.quaremex.suqian.loan.jni.UTAlgJNI (used through
// com.evvador.zhuzhou.utils.secure.SecureUtil), on Debian's OpenSSL. It seals and opens the "~|~"
// envelopes SecureUtil splits; localserver.Envelope (stubs/server) does the same in Java.
//
// Envelope "key~|~value~|~sign[~|~extra]": a new 32-byte content key S per message;
//   key   = Base64(iv || AES-256-CBC(K, S)), K = SHA-256(APP_SECRET ":" userKey)
//   value = Base64(iv || AES-256-CBC(S, plaintext UTF-8))
//   sign  = Base64(HMAC-SHA256(S, key "~|~" value ["~|~" extra]))
// encrypt: userKey "" and no extra; encrypt2: extra = userKey (a new random one when none is
// given); encryptAttach: extra = MD5 (hex) of the attachment text. decrypt/decrypt2 give
// "key~|~plaintext~|~sign", or null when the envelope does not open or its sign does not match.
// encrypt3 gives a whole envelope as one string; decrypt3 gives its plaintext (or null).
// libs: -lcrypto
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>

#define SEP "~|~"
static const char APP_SECRET[] = "EncDec stand-in app secret";

static char *concat(const char *a, const char *b, const char *c) {
    size_t la = strlen(a), lb = strlen(b), lc = c ? strlen(c) : 0;
    char *out = malloc(la + lb + lc + 1);
    memcpy(out, a, la);
    memcpy(out + la, b, lb);
    if (c) memcpy(out + la + lb, c, lc);
    out[la + lb + lc] = 0;
    return out;
}

static char *b64(const unsigned char *in, int len) {
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *) out, in, len);
    return out;
}

static unsigned char *unb64(const char *in, int *len) {
    int n = (int) strlen(in);
    if (n == 0 || n % 4) return NULL;
    unsigned char *out = malloc(n / 4 * 3 + 1);
    int m = EVP_DecodeBlock(out, (const unsigned char *) in, n);
    if (m < 0) { free(out); return NULL; }
    *len = m - (in[n - 1] == '=') - (in[n - 2] == '=');
    return out;
}

// iv || AES-256-CBC(key, in) when enc, else the plaintext of such bytes; NULL on failure.
static unsigned char *aes(int enc, const unsigned char *key, const unsigned char *in, int len, int *outlen) {
    unsigned char iv[16];
    if (enc) RAND_bytes(iv, 16);
    else if (len < 32) return NULL;
    else { memcpy(iv, in, 16); in += 16; len -= 16; }
    unsigned char *out = malloc(len + 48);
    unsigned char *p = enc ? out + 16 : out;
    int n1 = 0, n2 = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int ok = EVP_CipherInit_ex(ctx, EVP_aes_256_cbc(), NULL, key, iv, enc)
             && EVP_CipherUpdate(ctx, p, &n1, in, len) && EVP_CipherFinal_ex(ctx, p + n1, &n2);
    EVP_CIPHER_CTX_free(ctx);
    if (!ok) { free(out); return NULL; }
    if (enc) memcpy(out, iv, 16);
    *outlen = n1 + n2 + (enc ? 16 : 0);
    return out;
}

static void kek(const char *userKey, unsigned char out[32]) {
    char *text = concat(APP_SECRET, ":", userKey);
    EVP_Digest(text, strlen(text), out, NULL, EVP_sha256(), NULL);
    free(text);
}

static char *mac(const unsigned char *s, const char *key, const char *value, const char *extra) {
    char *kv = concat(key, SEP, value);
    char *text = extra ? concat(kv, SEP, extra) : concat(kv, "", NULL);
    unsigned char md[32];
    unsigned int n = 0;
    HMAC(EVP_sha256(), s, 32, (const unsigned char *) text, strlen(text), md, &n);
    free(kv);
    free(text);
    return b64(md, (int) n);
}

// "key~|~value~|~sign" of the plaintext.
static char *seal(const char *userKey, const char *plain, const char *extra) {
    unsigned char k[32], s[32];
    int n;
    kek(userKey, k);
    RAND_bytes(s, 32);
    unsigned char *wrapped = aes(1, k, s, 32, &n);
    char *key = b64(wrapped, n);
    unsigned char *sealed = aes(1, s, (const unsigned char *) plain, (int) strlen(plain), &n);
    char *value = b64(sealed, n);
    char *sign = mac(s, key, value, extra);
    char *kv = concat(key, SEP, value);
    char *out = concat(kv, SEP, sign);
    free(wrapped); free(key); free(sealed); free(value); free(sign); free(kv);
    return out;
}

// The plaintext of the envelope, or NULL.
static char *open_envelope(const char *userKey, const char *key, const char *value, const char *sign, const char *extra) {
    unsigned char k[32];
    char *plain = NULL, *expected = NULL;
    unsigned char *wrapped = NULL, *s = NULL, *sealed = NULL;
    int n, m;
    kek(userKey, k);
    if (!(wrapped = unb64(key, &n)) || !(s = aes(0, k, wrapped, n, &m)) || m != 32) goto done;
    expected = mac(s, key, value, extra);
    if (strlen(expected) != strlen(sign) || CRYPTO_memcmp(expected, sign, strlen(sign))) goto done;
    free(wrapped);
    if (!(wrapped = unb64(value, &n)) || !(sealed = aes(0, s, wrapped, n, &m))) goto done;
    plain = malloc(m + 1);
    memcpy(plain, sealed, m);
    plain[m] = 0;
done:
    free(wrapped); free(s); free(sealed); free(expected);
    return plain;
}

// Splits text at "~|~" into exactly count non-empty parts (copied into text's buffer).
static int split(char *text, char **parts, int count) {
    int i = 0;
    char *p = text;
    for (;;) {
        char *next = strstr(p, SEP);
        if (i == count || (next ? next == p : *p == 0)) return 0;
        parts[i++] = p;
        if (!next) return i == count;
        *next = 0;
        p = next + 3;
    }
}

static char *utf8(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *out = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) out);
    out[n] = 0;
    return out;
}

// A Java String of the UTF-8 text (which it frees); null for NULL.
static jstring jstr(JNIEnv *env, char *text) {
    if (!text) return NULL;
    jsize n = (jsize) strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) text);
    free(text);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, cls, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

// Opens "key~|~value~|~sign" (count 3) or "key~|~value~|~sign~|~userKey" (count 4).
static char *decrypt(JNIEnv *env, jstring cipherText, int count, int whole) {
    char *text = utf8(env, cipherText), *parts[4], *out = NULL;
    if (text && split(text, parts, count)) {
        char *plain = open_envelope(count == 4 ? parts[3] : "", parts[0], parts[1], parts[2], count == 4 ? parts[3] : NULL);
        if (plain && !whole) {
            char *kp = concat(parts[0], SEP, plain);
            out = concat(kp, SEP, parts[2]);
            free(kp);
            free(plain);
        } else {
            out = plain;
        }
    }
    free(text);
    return out;
}

JNIEXPORT jstring JNICALL Java_cn_com_quaremex_suqian_loan_jni_UTAlgJNI_encrypt(JNIEnv *env, jclass c, jstring s) {
    char *plain = utf8(env, s);
    if (!plain) return NULL;
    char *out = seal("", plain, NULL);
    free(plain);
    return jstr(env, out);
}

JNIEXPORT jstring JNICALL Java_cn_com_quaremex_suqian_loan_jni_UTAlgJNI_encrypt2(JNIEnv *env, jclass c, jstring s, jstring base64Key) {
    char *plain = utf8(env, s), *userKey = utf8(env, base64Key);
    if (!plain) { free(userKey); return NULL; }
    if (!userKey || !*userKey) {
        unsigned char r[32];
        RAND_bytes(r, 32);
        free(userKey);
        userKey = b64(r, 32);
    }
    char *sealed = seal(userKey, plain, userKey);
    char *out = concat(sealed, SEP, userKey);
    free(plain); free(userKey); free(sealed);
    return jstr(env, out);
}

JNIEXPORT jstring JNICALL Java_cn_com_quaremex_suqian_loan_jni_UTAlgJNI_encryptAttach(JNIEnv *env, jclass c, jstring json, jstring fileText) {
    char *plain = utf8(env, json), *file = utf8(env, fileText);
    if (!plain || !file) { free(plain); free(file); return NULL; }
    unsigned char md[16];
    char md5[33];
    EVP_Digest(file, strlen(file), md, NULL, EVP_md5(), NULL);
    for (int i = 0; i < 16; i++) sprintf(md5 + 2 * i, "%02x", md[i]);
    char *sealed = seal("", plain, md5);
    char *out = concat(sealed, SEP, md5);
    free(plain); free(file); free(sealed);
    return jstr(env, out);
}

JNIEXPORT jstring JNICALL Java_cn_com_quaremex_suqian_loan_jni_UTAlgJNI_decrypt(JNIEnv *env, jclass c, jstring cipherText) {
    return jstr(env, decrypt(env, cipherText, 3, 0));
}

JNIEXPORT jstring JNICALL Java_cn_com_quaremex_suqian_loan_jni_UTAlgJNI_decrypt2(JNIEnv *env, jclass c, jstring cipherText) {
    return jstr(env, decrypt(env, cipherText, 4, 0));
}

JNIEXPORT jstring JNICALL Java_cn_com_quaremex_suqian_loan_jni_UTAlgJNI_encrypt3(JNIEnv *env, jclass c, jstring s) {
    return Java_cn_com_quaremex_suqian_loan_jni_UTAlgJNI_encrypt(env, c, s);
}

JNIEXPORT jstring JNICALL Java_cn_com_quaremex_suqian_loan_jni_UTAlgJNI_decrypt3(JNIEnv *env, jclass c, jstring cipherText) {
    return jstr(env, decrypt(env, cipherText, 3, 1));
}
