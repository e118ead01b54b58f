/*
 * Replacement of the app's libcryptoapi (jni/CryptoApi): standard RC4 over a buffer in place,
 * with the caller's key (rc4) or with this replacement's own fixed key (rc4_2; the original
 * library's built-in key is not known here, so data it encrypted cannot be read back).
 */
#include <jni.h>
#include <stdint.h>

static const uint8_t OWN_KEY[] = "mobilecare-replacement-rc4-key";

static void rc4(uint8_t *data, int length, const uint8_t *key, int keyLength) {
    uint8_t s[256];
    int i, j = 0;
    for (i = 0; i < 256; i++) {
        s[i] = (uint8_t) i;
    }
    for (i = 0; i < 256; i++) {
        j = (j + s[i] + key[i % keyLength]) & 0xff;
        uint8_t t = s[i]; s[i] = s[j]; s[j] = t;
    }
    i = j = 0;
    for (int n = 0; n < length; n++) {
        i = (i + 1) & 0xff;
        j = (j + s[i]) & 0xff;
        uint8_t t = s[i]; s[i] = s[j]; s[j] = t;
        data[n] ^= s[(s[i] + s[j]) & 0xff];
    }
}

JNIEXPORT void JNICALL Java_com_jalnerel_mobilecare_jni_CryptoApi_rc4(JNIEnv *env, jclass cls, jbyteArray data, jint length, jbyteArray key, jint keyLength) {
    if (keyLength <= 0) {
        return;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    rc4((uint8_t *) bytes, length, (const uint8_t *) k, keyLength);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, data, bytes, 0);
}

JNIEXPORT void JNICALL Java_com_jalnerel_mobilecare_jni_CryptoApi_rc4_12(JNIEnv *env, jclass cls, jbyteArray data, jint length) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    rc4((uint8_t *) bytes, length, OWN_KEY, (int) sizeof(OWN_KEY) - 1);
    (*env)->ReleaseByteArrayElements(env, data, bytes, 0);
}
