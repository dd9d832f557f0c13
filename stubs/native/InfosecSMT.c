// libs: -lcrypto
/*
 * Stand-in for Infosec's certificate store library (libInfosecSMT.so, loaded by IMSSdk):
 * IMSSdk.initializationNative, the InfosecCert natives that its public methods reach and
 * InfosecSign's signing, on Debian's OpenSSL 3 (SM2 keys, SM3withSM2 requests and signatures).
 *
 * The store lives under the app's files dir, <filesDir>/infosec:
 *   keys/<keyId>            PIN keys, written by Util.encryptValue
 *   p10/<keyId>.key, .pub   the key pair of a certificate request not yet imported
 *   certs/<alias>/sign.key  the signing key; sign.pem: the user certificate, then its chain
 *   certs/<alias>/enc.key, enc.pem   the encryption key pair of a double certificate
 * Private keys are PKCS#8 under the PIN (SM4-CBC). A PIN arrives only as Util.encryptValue's
 * "keyId:Base64(iv || AES-128-CBC(pin))", the AES key being the first 16 bytes of SHA-256 of
 * keys/<keyId>. A double certificate comes with its envelope: tempukey, an SM4 key encrypted to
 * the request's public key (SM2), and encprivatekey, the 32-byte encryption private key under
 * that SM4 key (ECB).
 */
#include "gm.h"
#include <dirent.h>
#include <stdio.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/pem.h>
#include <openssl/err.h>
#include <openssl/pkcs7.h>
#include <openssl/sha.h>
#include <openssl/x509v3.h>

#define CERT(name) Java_cn_com_brivotia_mobile_android_cert_InfosecCert_##name
#define PIN_OK 10000
#define PIN_WRONG 10001

static char root[1024];

static char *file(char *out, const char *alias, const char *name)
{
    snprintf(out, 1024, alias ? "%s/certs/%s/%s" : "%s/%s", root, alias ? alias : name, name);
    return out;
}

/* A Java string as a malloc'd C string (NULL for null). */
static char *str(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* An alias names a directory of the store. */
static char *alias_of(JNIEnv *env, jstring s)
{
    char *a = str(env, s);
    if (a && (!root[0] || !*a || strchr(a, '/') || *a == '.')) {
        free(a);
        a = NULL;
    }
    return a;
}

static unsigned char *slurp(const char *path, long *n)
{
    FILE *f = fopen(path, "rb");
    unsigned char *p = NULL;
    if (f && fseek(f, 0, SEEK_END) == 0 && (*n = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        p = malloc(*n + 1);
        if (fread(p, 1, *n, f) != (size_t) *n) {
            free(p);
            p = NULL;
        }
    }
    if (f) fclose(f);
    return p;
}

/* Opens a PIN cipher; its key id goes to kid. NULL when it cannot be opened. */
static char *open_pin(JNIEnv *env, jstring cipher, char kid[65])
{
    char *c = str(env, cipher), *colon = c ? strchr(c, ':') : NULL, path[1024], *pin = NULL;
    unsigned char dig[32], *key = NULL, *data = NULL;
    long kn = 0;
    int n = 0, m = 0, k = 0;
    if (!colon || colon - c > 64 || !root[0]) goto end;
    *colon = 0;
    snprintf(kid, 65, "%s", c);
    snprintf(path, sizeof path, "%s/keys/%s", root, kid);
    if (strchr(kid, '/') || !(key = slurp(path, &kn)) || !(data = b64dec(colon + 1, &n)) || n < 32) goto end;
    SHA256(key, kn, dig);
    pin = malloc(n);
    EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
    if (EVP_DecryptInit_ex(x, EVP_aes_128_cbc(), NULL, dig, data) <= 0 || EVP_DecryptUpdate(x, (unsigned char *) pin, &m, data + 16, n - 16) <= 0
            || EVP_DecryptFinal_ex(x, (unsigned char *) pin + m, &k) <= 0) {
        free(pin);
        pin = NULL;
    } else {
        pin[m + k] = 0;
    }
    EVP_CIPHER_CTX_free(x);
end:
    free(c);
    free(key);
    free(data);
    return pin;
}

static int save_key(EVP_PKEY *pk, const char *path, const char *pin)
{
    BIO *b = BIO_new_file(path, "w");
    int ok = b && PEM_write_bio_PKCS8PrivateKey(b, pk, EVP_sm4_cbc(), NULL, 0, NULL, (void *) pin);
    BIO_free(b);
    return ok;
}

static EVP_PKEY *load_key(const char *path, const char *pin)
{
    BIO *b = pin ? BIO_new_file(path, "r") : NULL;
    EVP_PKEY *pk = b ? PEM_read_bio_PrivateKey(b, NULL, NULL, (void *) pin) : NULL;
    BIO_free(b);
    return pk;
}

/* The certificates of a PEM file. */
static STACK_OF(X509) *read_pem(const char *path)
{
    STACK_OF(X509) *certs = sk_X509_new_null();
    BIO *b = BIO_new_file(path, "r");
    X509 *x;
    while (b && (x = PEM_read_bio_X509(b, NULL, NULL, NULL))) sk_X509_push(certs, x);
    BIO_free(b);
    ERR_clear_error();
    return certs;
}

static X509 *alias_cert(const char *alias, const char *name)
{
    char path[1024];
    STACK_OF(X509) *certs = read_pem(file(path, alias, name));
    X509 *x = sk_X509_shift(certs);
    sk_X509_pop_free(certs, X509_free);
    return x;
}

/* The certificates of Base64 DER: a PKCS#7 certificate bundle or one certificate. */
static STACK_OF(X509) *read_b64(JNIEnv *env, jstring s)
{
    STACK_OF(X509) *certs = sk_X509_new_null();
    char *c = str(env, s);
    int n = 0;
    unsigned char *der = c ? b64dec(c, &n) : NULL;
    const unsigned char *p = der;
    PKCS7 *p7 = der ? d2i_PKCS7(NULL, &p, n) : NULL;
    if (p7 && PKCS7_type_is_signed(p7) && p7->d.sign->cert) {
        for (int i = 0; i < sk_X509_num(p7->d.sign->cert); i++)
            sk_X509_push(certs, X509_dup(sk_X509_value(p7->d.sign->cert, i)));
    } else if (der) {
        X509 *x = (p = der, d2i_X509(NULL, &p, n));
        if (x) sk_X509_push(certs, x);
    }
    PKCS7_free(p7);
    free(c);
    free(der);
    return certs;
}

/* Writes the user certificate first, then the others. */
static int write_pem(const char *path, STACK_OF(X509) *certs, X509 *user)
{
    BIO *b = BIO_new_file(path, "w");
    int ok = b && PEM_write_bio_X509(b, user);
    for (int i = 0; ok && i < sk_X509_num(certs); i++)
        if (sk_X509_value(certs, i) != user) ok = PEM_write_bio_X509(b, sk_X509_value(certs, i));
    BIO_free(b);
    return ok;
}

static X509 *find_cert(STACK_OF(X509) *certs, EVP_PKEY *key)
{
    for (int i = 0; key && i < sk_X509_num(certs); i++)
        if (EVP_PKEY_eq(X509_get0_pubkey(sk_X509_value(certs, i)), key) == 1) return sk_X509_value(certs, i);
    return NULL;
}

static void remove_alias(const char *alias)
{
    char path[1024];
    const char *names[] = {"sign.key", "sign.pem", "enc.key", "enc.pem"};
    for (int i = 0; i < 4; i++) unlink(file(path, alias, names[i]));
    snprintf(path, sizeof path, "%s/certs/%s", root, alias);
    rmdir(path);
}

/* Moves a pending request key into the alias's directory and stores its certificates. */
static int store_sign(const char *alias, const char *kid, STACK_OF(X509) *certs, X509 *user)
{
    char from[1024], to[1024];
    snprintf(to, sizeof to, "%s/certs/%s", root, alias);
    mkdir(to, 0700);
    snprintf(from, sizeof from, "%s/p10/%s.key", root, kid);
    if (rename(from, file(to, alias, "sign.key")) != 0 || !write_pem(file(to, alias, "sign.pem"), certs, user)) return 0;
    snprintf(from, sizeof from, "%s/p10/%s.pub", root, kid);
    unlink(from);
    return 1;
}

static jstring jstr_bio(JNIEnv *env, BIO *b)
{
    char *p = NULL;
    long n = BIO_get_mem_data(b, &p);
    char *s = strndup(p, n);
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    BIO_free(b);
    return r;
}

static jstring jstr_der(JNIEnv *env, X509 *x)
{
    unsigned char *der = NULL;
    int n = i2d_X509(x, &der);
    char *s = b64enc(der, n);
    jstring r = (*env)->NewStringUTF(env, s);
    OPENSSL_free(der);
    free(s);
    return r;
}

/* Sets up the store under context.getFilesDir(). */
JNIEXPORT jboolean JNICALL Java_cn_com_brivotia_mobile_android_IMSSdk_initializationNative(JNIEnv *env, jclass cls, jobject context)
{
    jobject dir = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context),
                                           "getFilesDir", "()Ljava/io/File;"));
    if (!dir) return JNI_FALSE;
    char *path = str(env, (jstring) (*env)->CallObjectMethod(env, dir, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir),
                                                             "getAbsolutePath", "()Ljava/lang/String;")));
    const char *subs[] = {"", "/keys", "/p10", "/certs"};
    struct stat st;
    int ok = 1;
    snprintf(root, sizeof root, "%s/infosec", path);
    free(path);
    mkdir(root, 0700);
    for (int i = 0; i < 4; i++) {
        char p[1024];
        snprintf(p, sizeof p, "%s%s", root, subs[i]);
        mkdir(p, 0700);
        ok &= stat(p, &st) == 0 && S_ISDIR(st.st_mode);
    }
    return ok;
}

JNIEXPORT jboolean JNICALL CERT(checkCertExistNative)(JNIEnv *env, jobject self, jstring jalias)
{
    char *alias = alias_of(env, jalias), path[1024];
    jboolean ok = alias && access(file(path, alias, "sign.key"), R_OK) == 0 && access(file(path, alias, "sign.pem"), R_OK) == 0;
    free(alias);
    return ok;
}

/* A new SM2 key pair and its PKCS#10 request (Base64 DER) for the DN: "CN=a, O=b" or a bare
 * common name. The key waits under the PIN in p10/ for its certificate. */
static char *make_p10(JNIEnv *env, jstring jdn, jstring pinCipher, jstring jalgo, jint keyLength)
{
    char kid[65], path[1024], *dn = str(env, jdn), *algo = str(env, jalgo), *pin = open_pin(env, pinCipher, kid), *res = NULL;
    EVP_PKEY *pk = NULL;
    X509_REQ *req = X509_REQ_new();
    X509_NAME *name = X509_REQ_get_subject_name(req);
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    EVP_PKEY_CTX *pctx = NULL;
    unsigned char *der = NULL;
    BIO *b = NULL;
    int ok = dn && *dn && algo && pin && keyLength == 256 && strcasecmp(algo, "SM3withSM2") == 0;
    if (ok && strchr(dn, '=')) {
        for (char *save, *part = strtok_r(dn, ",", &save); ok && part; part = strtok_r(NULL, ",", &save)) {
            char *eq = strchr(part, '=');
            while (*part == ' ') part++;
            ok = eq && (*eq = 0, X509_NAME_add_entry_by_txt(name, part, MBSTRING_UTF8, (unsigned char *) eq + 1, -1, -1, 0));
        }
    } else if (ok) {
        ok = X509_NAME_add_entry_by_txt(name, "CN", MBSTRING_UTF8, (unsigned char *) dn, -1, -1, 0);
    }
    ok = ok && (pk = EVP_PKEY_Q_keygen(NULL, NULL, "SM2")) && X509_REQ_set_pubkey(req, pk)
         && (pctx = EVP_PKEY_CTX_new(pk, NULL)) && EVP_PKEY_CTX_set1_id(pctx, SM2_ID, strlen(SM2_ID)) > 0;
    if (ok) EVP_MD_CTX_set_pkey_ctx(md, pctx);
    ok = ok && EVP_DigestSignInit(md, NULL, EVP_sm3(), NULL, pk) > 0 && X509_REQ_sign_ctx(req, md) > 0;
    int n = ok ? i2d_X509_REQ(req, &der) : 0;
    snprintf(path, sizeof path, "%s/p10/%s.pub", root, kid);
    if (n > 0 && (b = BIO_new_file(path, "w")) && PEM_write_bio_PUBKEY(b, pk)
            && save_key(pk, (snprintf(path, sizeof path, "%s/p10/%s.key", root, kid), path), pin))
        res = b64enc(der, n);
    BIO_free(b);
    OPENSSL_free(der);
    EVP_MD_CTX_free(md);
    EVP_PKEY_CTX_free(pctx);
    EVP_PKEY_free(pk);
    X509_REQ_free(req);
    free(dn);
    free(algo);
    free(pin);
    return res;
}

JNIEXPORT jstring JNICALL CERT(createP10Native)(JNIEnv *env, jobject self, jstring dn, jstring pin, jstring algo, jint keyLength)
{
    char *p10 = make_p10(env, dn, pin, algo, keyLength);
    jstring r = p10 ? (*env)->NewStringUTF(env, p10) : NULL;
    free(p10);
    return r;
}

JNIEXPORT jobjectArray JNICALL CERT(createP10DoubleNative)(JNIEnv *env, jobject self, jstring dn, jstring pin, jstring algo,
                                                        jint keyLength)
{
    char *p10 = make_p10(env, dn, pin, algo, keyLength);
    jobjectArray r = NULL;
    if (p10) {
        r = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
        (*env)->SetObjectArrayElement(env, r, 0, (*env)->NewStringUTF(env, p10));
    }
    free(p10);
    return r;
}

/* Stores the certificate that answers one of the pending requests under the alias. */
JNIEXPORT jboolean JNICALL CERT(importCertNative)(JNIEnv *env, jobject self, jstring p7b, jstring jalias)
{
    char *alias = alias_of(env, jalias), path[1024];
    STACK_OF(X509) *certs = read_b64(env, p7b);
    jboolean ok = JNI_FALSE;
    DIR *d = opendir(file(path, NULL, "p10"));
    struct dirent *e;
    while (alias && d && !ok && (e = readdir(d))) {
        char *dot = strstr(e->d_name, ".pub");
        if (!dot || dot[4]) continue;
        snprintf(path, sizeof path, "%s/p10/%s", root, e->d_name);
        BIO *b = BIO_new_file(path, "r");
        EVP_PKEY *pub = b ? PEM_read_bio_PUBKEY(b, NULL, NULL, NULL) : NULL;
        X509 *user = find_cert(certs, pub);
        *dot = 0;
        ok = user && store_sign(alias, e->d_name, certs, user);
        EVP_PKEY_free(pub);
        BIO_free(b);
    }
    if (d) closedir(d);
    sk_X509_pop_free(certs, X509_free);
    free(alias);
    return ok;
}

/* Opens the envelope with the request's key and stores both key pairs under the PIN. */
JNIEXPORT jboolean JNICALL CERT(importDoubleCertNative)(JNIEnv *env, jobject self, jstring p7b, jstring gmData,
                                                     jstring signEnvEnc, jstring encEnvEnc, jstring jalias, jstring pinCipher)
{
    char kid[65], path[1024], *alias = alias_of(env, jalias), *pin = open_pin(env, pinCipher, kid);
    char *envkey = str(env, signEnvEnc), *temp = str(env, encEnvEnc);
    STACK_OF(X509) *certs = read_b64(env, p7b), *enc = read_b64(env, gmData);
    EVP_PKEY *sk = alias && pin ? load_key((snprintf(path, sizeof path, "%s/p10/%s.key", root, kid), path), pin) : NULL, *ek = NULL;
    X509 *user = find_cert(certs, sk);
    int tn = 0, en = 0, dn = 0;
    size_t symn = 0;
    unsigned char *t = temp ? b64dec(temp, &tn) : NULL, *ev = envkey ? b64dec(envkey, &en) : NULL, *sym = NULL, *d = NULL;
    jboolean ok = user && sk_X509_num(enc) > 0 && t && ev && (sym = sm2_crypt(sk, 0, t, tn, &symn)) && symn == 16
                  && (d = sm4_crypt(0, sym, NULL, ev, en, &dn)) && (ek = sm2_key(d, dn, NULL, 0))
                  && EVP_PKEY_eq(X509_get0_pubkey(sk_X509_value(enc, 0)), ek) == 1 && store_sign(alias, kid, certs, user)
                  && save_key(ek, file(path, alias, "enc.key"), pin) && write_pem(file(path, alias, "enc.pem"), enc, sk_X509_value(enc, 0));
    if (d) OPENSSL_cleanse(d, dn);
    sk_X509_pop_free(certs, X509_free);
    sk_X509_pop_free(enc, X509_free);
    EVP_PKEY_free(sk);
    EVP_PKEY_free(ek);
    free(alias);
    free(pin);
    free(envkey);
    free(temp);
    free(t);
    free(ev);
    free(sym);
    free(d);
    return ok;
}

/* The alias's certificates, user certificate first, each Base64 DER; null for an unknown alias. */
JNIEXPORT jobjectArray JNICALL CERT(getCertNative)(JNIEnv *env, jobject self, jstring jalias, jint flag)
{
    char *alias = alias_of(env, jalias), path[1024];
    STACK_OF(X509) *certs = alias ? read_pem(file(path, alias, "sign.pem")) : sk_X509_new_null();
    jobjectArray r = NULL;
    if (sk_X509_num(certs) > 0) {
        r = (*env)->NewObjectArray(env, sk_X509_num(certs), (*env)->FindClass(env, "java/lang/String"), NULL);
        for (int i = 0; i < sk_X509_num(certs); i++) (*env)->SetObjectArrayElement(env, r, i, jstr_der(env, sk_X509_value(certs, i)));
    }
    sk_X509_pop_free(certs, X509_free);
    free(alias);
    return r;
}

/* One field of the user certificate: 0 subject DN ("CN=a, O=b"), 1 serial (hex), 2 issuer DN,
 * 4 key usage, 5 key length, 6 not before, 7 not after, 8 signature algorithm, 9 version. */
JNIEXPORT jstring JNICALL CERT(getCertInfoNative)(JNIEnv *env, jobject self, jstring jalias, jint flag)
{
    char *alias = alias_of(env, jalias);
    X509 *x = alias ? alias_cert(alias, "sign.pem") : NULL;
    BIO *b = BIO_new(BIO_s_mem());
    unsigned long dnflags = XN_FLAG_SEP_CPLUS_SPC | ASN1_STRFLGS_UTF8_CONVERT | ASN1_STRFLGS_ESC_CTRL;
    BIGNUM *sn = NULL;
    char *hex = NULL;
    int ok = x != NULL;
    switch (ok ? flag : -1) {
        case 0: X509_NAME_print_ex(b, X509_get_subject_name(x), 0, dnflags); break;
        case 1:
            sn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
            BIO_puts(b, hex = BN_bn2hex(sn));
            break;
        case 2: X509_NAME_print_ex(b, X509_get_issuer_name(x), 0, dnflags); break;
        case 4: {
            int i = X509_get_ext_by_NID(x, NID_key_usage, -1);
            ok = i >= 0 && X509V3_EXT_print(b, X509_get_ext(x, i), 0, 0);
            break;
        }
        case 5: BIO_printf(b, "%d", EVP_PKEY_get_bits(X509_get0_pubkey(x))); break;
        case 6: ASN1_TIME_print_ex(b, X509_get0_notBefore(x), ASN1_DTFLGS_ISO8601); break;
        case 7: ASN1_TIME_print_ex(b, X509_get0_notAfter(x), ASN1_DTFLGS_ISO8601); break;
        case 8: BIO_puts(b, OBJ_nid2ln(X509_get_signature_nid(x))); break;
        case 9: BIO_printf(b, "%ld", X509_get_version(x) + 1); break;
        default: ok = 0;
    }
    jstring r = ok ? jstr_bio(env, b) : (BIO_free(b), NULL);
    BN_free(sn);
    OPENSSL_free(hex);
    X509_free(x);
    free(alias);
    return r;
}

/* The user certificate's public key, Base64 of its DER SubjectPublicKeyInfo. */
JNIEXPORT jstring JNICALL CERT(getPublicKeyNative)(JNIEnv *env, jobject self, jstring jalias)
{
    char *alias = alias_of(env, jalias), *s = NULL;
    X509 *x = alias ? alias_cert(alias, "sign.pem") : NULL;
    unsigned char *der = NULL;
    int n = x ? i2d_PUBKEY(X509_get0_pubkey(x), &der) : 0;
    jstring r = n > 0 ? (*env)->NewStringUTF(env, s = b64enc(der, n)) : NULL;
    OPENSSL_free(der);
    free(s);
    X509_free(x);
    free(alias);
    return r;
}

/* The public key that the alias's request was made for, 64 bytes X||Y as the SM2 class takes it. */
JNIEXPORT jbyteArray JNICALL CERT(getP10RequestPublicKeyNative)(JNIEnv *env, jobject self, jstring jalias)
{
    char *alias = alias_of(env, jalias);
    X509 *x = alias ? alias_cert(alias, "sign.pem") : NULL;
    unsigned char pub[64];
    jbyteArray r = x && sm2_pub64(X509_get0_pubkey(x), pub) ? jbarray(env, pub, 64) : NULL;
    X509_free(x);
    free(alias);
    return r;
}

JNIEXPORT jboolean JNICALL CERT(changePINNative)(JNIEnv *env, jobject self, jstring jalias, jstring oldPin, jstring newPin)
{
    char kid[65], path[1024], *alias = alias_of(env, jalias), *old = open_pin(env, oldPin, kid), *pin = open_pin(env, newPin, kid);
    EVP_PKEY *sk = alias && pin ? load_key(file(path, alias, "sign.key"), old) : NULL;
    EVP_PKEY *ek = sk ? load_key(file(path, alias, "enc.key"), old) : NULL;
    jboolean ok = sk && save_key(sk, file(path, alias, "sign.key"), pin) && (!ek || save_key(ek, file(path, alias, "enc.key"), pin));
    EVP_PKEY_free(sk);
    EVP_PKEY_free(ek);
    free(alias);
    free(old);
    free(pin);
    return ok;
}

/* PIN_OK when the PIN opens the alias's signing key. */
JNIEXPORT jint JNICALL CERT(checkPINNative)(JNIEnv *env, jobject self, jstring jalias, jstring pinCipher)
{
    char kid[65], path[1024], *alias = alias_of(env, jalias), *pin = open_pin(env, pinCipher, kid);
    EVP_PKEY *sk = alias ? load_key(file(path, alias, "sign.key"), pin) : NULL;
    jint r = sk ? PIN_OK : PIN_WRONG;
    EVP_PKEY_free(sk);
    free(alias);
    free(pin);
    return r;
}

static jboolean remove_j(JNIEnv *env, jstring jalias)
{
    char *alias = alias_of(env, jalias), path[1024];
    jboolean ok = JNI_FALSE;
    if (alias) {
        remove_alias(alias);
        snprintf(path, sizeof path, "%s/certs/%s", root, alias);
        ok = access(path, F_OK) != 0;
    }
    free(alias);
    return ok;
}

JNIEXPORT jboolean JNICALL CERT(deleteCertNative)(JNIEnv *env, jobject self, jstring alias)
{
    return remove_j(env, alias);
}

JNIEXPORT jboolean JNICALL CERT(clearDataNative)(JNIEnv *env, jobject self, jstring alias)
{
    return remove_j(env, alias);
}

/* The key that opens data encrypted to getEncryptCertNative's certificate: the encryption key of
 * a double certificate, else the signing key. */
static EVP_PKEY *decrypt_key(const char *alias, const char *pin)
{
    char path[1024];
    return load_key(file(path, alias, access(file(path, alias, "enc.key"), R_OK) == 0 ? "enc.key" : "sign.key"), pin);
}

JNIEXPORT jbyteArray JNICALL CERT(certDecryptCipherNative)(JNIEnv *env, jobject self, jstring pinCipher, jstring jalias, jbyteArray data)
{
    char kid[65], *alias = alias_of(env, jalias), *pin = open_pin(env, pinCipher, kid);
    int n;
    size_t outlen = 0;
    unsigned char *in = jbytes(env, data, &n), *out = NULL;
    EVP_PKEY *pk = alias && pin ? decrypt_key(alias, pin) : NULL;
    if (pk) out = sm2_crypt(pk, 0, in, n, &outlen);
    jbyteArray r = jbarray(env, out, outlen);
    EVP_PKEY_free(pk);
    free(alias);
    free(pin);
    free(in);
    free(out);
    return r;
}

/* The certificate that data for the alias is encrypted to (Base64 DER), or null. */
JNIEXPORT jstring JNICALL CERT(getEncryptCertNative)(JNIEnv *env, jobject self, jstring jalias)
{
    char *alias = alias_of(env, jalias), path[1024];
    X509 *x = alias ? alias_cert(alias, access(file(path, alias, "enc.pem"), R_OK) == 0 ? "enc.pem" : "sign.pem") : NULL;
    jstring r = x ? jstr_der(env, x) : NULL;
    X509_free(x);
    free(alias);
    return r;
}

/* SM2 encryption to the certificate's key; an empty array on failure. */
JNIEXPORT jbyteArray JNICALL CERT(certEncryptDataNative)(JNIEnv *env, jobject self, jstring encCert, jbyteArray data)
{
    STACK_OF(X509) *certs = read_b64(env, encCert);
    int n;
    size_t outlen = 0;
    unsigned char *in = jbytes(env, data, &n), *out = NULL;
    if (sk_X509_num(certs) > 0) out = sm2_crypt(X509_get0_pubkey(sk_X509_value(certs, 0)), 1, in, n, &outlen);
    jbyteArray r = out ? jbarray(env, out, outlen) : (*env)->NewByteArray(env, 0);
    sk_X509_pop_free(certs, X509_free);
    free(in);
    free(out);
    return r;
}

/* The aliases that have a certificate, or with pem set, their user certificates as PEM. */
static jobjectArray aliases(JNIEnv *env, int pem)
{
    char path[1024];
    jclass string = (*env)->FindClass(env, "java/lang/String");
    DIR *d = root[0] ? opendir(file(path, NULL, "certs")) : NULL;
    struct dirent *e;
    int n = 0;
    jobject items[256];
    while (d && n < 256 && (e = readdir(d))) {
        X509 *x = e->d_name[0] != '.' ? alias_cert(e->d_name, "sign.pem") : NULL;
        BIO *b = x && pem ? BIO_new(BIO_s_mem()) : NULL;
        if (x) items[n++] = pem ? (PEM_write_bio_X509(b, x), jstr_bio(env, b)) : (*env)->NewStringUTF(env, e->d_name);
        X509_free(x);
    }
    if (d) closedir(d);
    jobjectArray r = (*env)->NewObjectArray(env, n, string, NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, r, i, items[i]);
    return r;
}

JNIEXPORT jobjectArray JNICALL CERT(getAliasNative)(JNIEnv *env, jobject self)
{
    return aliases(env, 0);
}

JNIEXPORT jobjectArray JNICALL CERT(getCertsNative)(JNIEnv *env, jobject self)
{
    return aliases(env, 1);
}

/* InfosecSign: the SM3withSM2 signature (DER, default user id) of the bytes with the alias's
 * signing key, or null when the PIN does not open it. */
JNIEXPORT jbyteArray JNICALL Java_cn_com_brivotia_mobile_android_sign_InfosecSign_rawHashSignNative(JNIEnv *env, jobject self,
        jstring pinCipher, jstring jalias, jbyteArray hash)
{
    char kid[65], path[1024], *alias = alias_of(env, jalias), *pin = open_pin(env, pinCipher, kid);
    int n;
    size_t siglen = 0;
    unsigned char *in = jbytes(env, hash, &n), *sig = NULL;
    EVP_PKEY *sk = alias && pin ? load_key(file(path, alias, "sign.key"), pin) : NULL;
    jbyteArray r = sk && sm2_sign(sk, NULL, 0, in, n, &sig, &siglen, 0) ? jbarray(env, sig, siglen) : NULL;
    EVP_PKEY_free(sk);
    free(alias);
    free(pin);
    free(in);
    free(sig);
    return r;
}
