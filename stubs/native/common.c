/*
 * Replacement of the app's libcommon (jni/CryptoApi): FNV-1 32-bit hash and zlib compression of
 * byte buffers. zlib is taken from the system's libz.so.1 at run time.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdint.h>

typedef int (*zfunc)(unsigned char *dest, unsigned long *destLen, const unsigned char *src, unsigned long srcLen);

static zfunc zlib_function(const char *name) {
    static void *lib = NULL;
    if (lib == NULL) {
        lib = dlopen("libz.so.1", RTLD_NOW);
        if (lib == NULL) {
            lib = dlopen("libz.so", RTLD_NOW);
        }
    }
    return lib == NULL ? NULL : (zfunc) dlsym(lib, name);
}

JNIEXPORT jint JNICALL Java_com_jalnerel_mobilecare_jni_CryptoApi_fnv1_132(JNIEnv *env, jclass cls, jbyteArray data, jint length) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    uint32_t hash = 2166136261u;
    for (jint i = 0; i < length; i++) {
        hash *= 16777619u;
        hash ^= (uint8_t) bytes[i];
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return (jint) hash;
}

/* Runs compress or uncompress; returns the output length, or -1 when it failed or did not fit. */
static jint run_zlib(JNIEnv *env, const char *name, jbyteArray src, jint srcSize, jbyteArray dest, jint destSize) {
    zfunc f = zlib_function(name);
    if (f == NULL) {
        return -1;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, dest, NULL);
    unsigned long outLen = (unsigned long) destSize;
    int rc = f((unsigned char *) out, &outLen, (const unsigned char *) in, (unsigned long) srcSize);
    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dest, out, 0);
    return rc == 0 ? (jint) outLen : -1;
}

JNIEXPORT jint JNICALL Java_com_jalnerel_mobilecare_jni_CryptoApi_zip(JNIEnv *env, jclass cls, jbyteArray src, jint srcSize, jbyteArray dest, jint destSize) {
    return run_zlib(env, "compress", src, srcSize, dest, destSize);
}

JNIEXPORT jint JNICALL Java_com_jalnerel_mobilecare_jni_CryptoApi_unzip(JNIEnv *env, jclass cls, jbyteArray src, jint srcSize, jbyteArray dest, jint destSize) {
    return run_zlib(env, "uncompress", src, srcSize, dest, destSize);
}
