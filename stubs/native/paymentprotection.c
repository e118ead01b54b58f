/*
 * Replacement of the app's libpaymentprotection (jni/PapScanHelper): the four checks of the
 * payment scan, each returning how many risks it found on this device.
 * scan1: su binaries (rooted device); scan2: a tracer attached to this process;
 * scan3: files of hooking frameworks; scan4: an adb daemon listening on TCP (port 5555).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static int count_existing(const char *const paths[]) {
    int found = 0;
    for (int i = 0; paths[i] != NULL; i++) {
        if (access(paths[i], F_OK) == 0) {
            found++;
        }
    }
    return found;
}

JNIEXPORT jint JNICALL Java_com_jalnerel_mobilecare_jni_PapScanHelper_scan1(JNIEnv *env, jclass cls, jobject context) {
    static const char *const paths[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/xbin/su", NULL};
    return count_existing(paths);
}

JNIEXPORT jint JNICALL Java_com_jalnerel_mobilecare_jni_PapScanHelper_scan2(JNIEnv *env, jclass cls, jobject context) {
    FILE *f = fopen("/proc/self/status", "r");
    if (f == NULL) {
        return 0;
    }
    char line[256];
    int tracer = 0;
    while (fgets(line, sizeof(line), f) != NULL) {
        if (strncmp(line, "TracerPid:", 10) == 0) {
            int pid = 0;
            sscanf(line + 10, "%d", &pid);
            tracer = pid != 0;
            break;
        }
    }
    fclose(f);
    return tracer;
}

JNIEXPORT jint JNICALL Java_com_jalnerel_mobilecare_jni_PapScanHelper_scan3(JNIEnv *env, jclass cls, jobject context) {
    static const char *const paths[] = {"/system/framework/XposedBridge.jar", "/system/lib/libsubstrate.so",
            "/data/local/tmp/frida-server", "/system/bin/app_process.orig", NULL};
    return count_existing(paths);
}

JNIEXPORT jint JNICALL Java_com_jalnerel_mobilecare_jni_PapScanHelper_scan4(JNIEnv *env, jclass cls, jobject context) {
    FILE *f = fopen("/proc/net/tcp", "r");
    if (f == NULL) {
        return 0;
    }
    char line[512];
    int found = 0;
    while (fgets(line, sizeof(line), f) != NULL) {
        /* local address is ADDR:PORT in hex; state 0A is LISTEN; 15B3 is port 5555 */
        if (strstr(line, ":15B3 ") != NULL && strstr(line, " 0A ") != NULL) {
            found++;
        }
    }
    fclose(f);
    return found;
}
