// libs: -lssl -lcrypto
/*
 * Stand-in for Infosec's GM build of OpenSSL (libInfosecMSSL.so, loaded by IMSSdk before
 * InfosecSMT): Debian's OpenSSL 3 has SM2, SM3 and SM4 and does that work here, so this library
 * only brings it up when it is loaded; it has no Java natives of its own.
 */
#include <jni.h>
#include <openssl/ssl.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return OPENSSL_init_ssl(0, NULL) ? JNI_VERSION_1_6 : JNI_ERR;
}
