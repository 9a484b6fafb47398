/*
 * Stand-in for the native device utility library (libDUTUtil-JNI) that
 * com.valvibex.DUTUtil.DUTUtil loads: only the functions the app calls. A handle is a small
 * allocation; LAN discovery finds no camera (none is on the LAN here) and reports success with an
 * empty list; inetNtoA formats an IPv4 address held as in_addr.s_addr.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdint.h>
#include <stdlib.h>

#define DUT_RESULT_SUCCESS         0
#define DUT_RESULT_INVALID_HANDLE -2

typedef struct {
    int connect_timeout;
} dut_handle;

JNIEXPORT jlong JNICALL Java_com_valvibex_DUTUtil_DUTUtil_DUTUtil_1init(JNIEnv *env, jclass clazz) {
    return (jlong) (intptr_t) calloc(1, sizeof(dut_handle));
}

/* Called by DUTUtil.finalize for every instance, also with a zero handle. */
JNIEXPORT jint JNICALL Java_com_valvibex_DUTUtil_DUTUtil_DUTUtil_1freeHandle(JNIEnv *env, jclass clazz, jlong hDUT) {
    if (hDUT == 0) return DUT_RESULT_INVALID_HANDLE;
    free((void *) (intptr_t) hDUT);
    return DUT_RESULT_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_valvibex_DUTUtil_DUTUtil_DUTUtil_1deviceDiscovers(JNIEnv *env, jclass clazz, jint timeout, jint responses, jobject result) {
    return DUT_RESULT_SUCCESS;
}

JNIEXPORT jstring JNICALL Java_com_valvibex_DUTUtil_DUTUtil_DUTUtil_1inetNtoA(JNIEnv *env, jclass clazz, jlong netAddr) {
    struct in_addr addr;
    addr.s_addr = (in_addr_t) (uint32_t) netAddr;
    return (*env)->NewStringUTF(env, inet_ntoa(addr));
}
