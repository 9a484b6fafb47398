/*
 * Stand-in for the native BLE command library (libBLECmd) that com.valvibex.BLECmd loads: packs a
 * command's JSON payload into one frame and unpacks frames back into JSON, calling back the Java
 * method registered by name (onDataPackComplete / onDataUnpackComplete). No encryption: the
 * payload travels as plain UTF-8.
 *
 * Frame: 0xAC | command (1 byte) | command id (4 bytes, little endian) |
 *        payload length (2 bytes, little endian) | payload (UTF-8 JSON) |
 *        checksum (1 byte: the sum of all bytes before it).
 * Unpacking collects partial frames (a notification may carry only part of one) until a frame is
 * complete, and reports each complete frame.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FRAME_MAGIC 0xAC
#define HEADER_SIZE 8
#define MAX_PAYLOAD 0xFFFF
#define METHOD_NAME_SIZE 64

/* Result codes as BLECmd.java names them. */
#define RESULT_SUCCESS            0
#define RESULT_INVALID_ARGV      -2
#define RESULT_INVALID_HANDLE    -3
#define RESULT_MEMALLOC_FAILED   -6
#define RESULT_CHECKSUM_INVALID  -7
#define RESULT_RESPONSE_INVALID -19
#define RESULT_INVALID_MODEL    -23
#define RESULT_SIZE_TOO_LONG    -25

#define MODEL_HIVE  1
#define MODEL_AICAM 2

typedef struct {
    int model;
    char pack_method[METHOD_NAME_SIZE];   /* "" = no pack callback */
    char unpack_method[METHOD_NAME_SIZE]; /* "" = no unpack callback */
    unsigned char *buf;                   /* bytes of the frame being collected */
    size_t len, cap;
} ble_handle;

static ble_handle *handle_of(jlong h) {
    return (ble_handle *) (intptr_t) h;
}

static unsigned char checksum(const unsigned char *p, size_t n) {
    unsigned int sum = 0;
    size_t i;
    for (i = 0; i < n; i++) sum += p[i];
    return (unsigned char) (sum & 0xFF);
}

/* The callbacks are instance methods; a static native has only the class, so they are called on
 * a fresh instance (its listener fields are static and shared). */
static void call_pack_listener(JNIEnv *env, jclass clazz, ble_handle *h, jint id, jint result,
                               const unsigned char *data, size_t n, jbyte command) {
    jobject obj;
    jmethodID mid;
    jbyteArray arr = NULL;
    if (h->pack_method[0] == '\0') return;
    mid = (*env)->GetMethodID(env, clazz, h->pack_method, "(II[BB)V");
    if (mid == NULL) { (*env)->ExceptionClear(env); return; }
    obj = (*env)->AllocObject(env, clazz);
    if (obj == NULL) return;
    if (data != NULL) {
        arr = (*env)->NewByteArray(env, (jsize) n);
        if (arr == NULL) return;
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize) n, (const jbyte *) data);
    }
    (*env)->CallVoidMethod(env, obj, mid, id, result, arr, command);
}

static void call_unpack_listener(JNIEnv *env, jclass clazz, ble_handle *h, jint id, jint result,
                                 const unsigned char *payload, size_t n, jbyte command) {
    jobject obj;
    jmethodID mid;
    jstring json = NULL;
    if (h->unpack_method[0] == '\0') return;
    mid = (*env)->GetMethodID(env, clazz, h->unpack_method, "(IILjava/lang/String;B)V");
    if (mid == NULL) { (*env)->ExceptionClear(env); return; }
    obj = (*env)->AllocObject(env, clazz);
    if (obj == NULL) return;
    if (payload != NULL) {
        /* new String(bytes, "UTF-8") */
        jclass stringClass = (*env)->FindClass(env, "java/lang/String");
        jmethodID ctor = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
        jbyteArray arr = (*env)->NewByteArray(env, (jsize) n);
        if (arr == NULL) return;
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize) n, (const jbyte *) payload);
        json = (jstring) (*env)->NewObject(env, stringClass, ctor, arr, (*env)->NewStringUTF(env, "UTF-8"));
        if (json == NULL) return;
    }
    (*env)->CallVoidMethod(env, obj, mid, id, result, json, command);
}

JNIEXPORT jlong JNICALL Java_com_valvibex_BLECmd_Init(JNIEnv *env, jclass clazz, jint model) {
    ble_handle *h;
    if (model != MODEL_HIVE && model != MODEL_AICAM) return 0;
    h = (ble_handle *) calloc(1, sizeof(ble_handle));
    if (h == NULL) return 0;
    h->model = model;
    return (jlong) (intptr_t) h;
}

JNIEXPORT jint JNICALL Java_com_valvibex_BLECmd_FreeHandle(JNIEnv *env, jclass clazz, jlong hBLE) {
    ble_handle *h = handle_of(hBLE);
    if (h == NULL) return RESULT_INVALID_HANDLE;
    free(h->buf);
    free(h);
    return RESULT_SUCCESS;
}

static jint set_method(JNIEnv *env, char *dest, jstring method) {
    const char *name;
    if (method == NULL) { dest[0] = '\0'; return RESULT_SUCCESS; }
    name = (*env)->GetStringUTFChars(env, method, NULL);
    if (name == NULL) return RESULT_MEMALLOC_FAILED;
    if (strlen(name) >= METHOD_NAME_SIZE) {
        (*env)->ReleaseStringUTFChars(env, method, name);
        return RESULT_INVALID_ARGV;
    }
    strcpy(dest, name);
    (*env)->ReleaseStringUTFChars(env, method, name);
    return RESULT_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_valvibex_BLECmd_SetDataPackCompleteEvent(JNIEnv *env, jclass clazz, jlong hBLE, jstring method) {
    ble_handle *h = handle_of(hBLE);
    if (h == NULL) return RESULT_INVALID_HANDLE;
    return set_method(env, h->pack_method, method);
}

JNIEXPORT jint JNICALL Java_com_valvibex_BLECmd_SetDataUnpackCompleteEvent(JNIEnv *env, jclass clazz, jlong hBLE, jstring method) {
    ble_handle *h = handle_of(hBLE);
    if (h == NULL) return RESULT_INVALID_HANDLE;
    return set_method(env, h->unpack_method, method);
}

JNIEXPORT jint JNICALL Java_com_valvibex_BLECmd_DataPack(JNIEnv *env, jclass clazz, jlong hBLE, jbyte command, jstring contentJson, jint commandID) {
    ble_handle *h = handle_of(hBLE);
    jclass stringClass;
    jmethodID getBytes;
    jbyteArray utf8;
    jsize n;
    unsigned char *frame;
    size_t total;
    if (h == NULL) return RESULT_INVALID_HANDLE;
    if (contentJson == NULL) {
        call_pack_listener(env, clazz, h, commandID, RESULT_INVALID_ARGV, NULL, 0, command);
        return RESULT_INVALID_ARGV;
    }
    /* contentJson.getBytes("UTF-8") */
    stringClass = (*env)->FindClass(env, "java/lang/String");
    getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    utf8 = (jbyteArray) (*env)->CallObjectMethod(env, contentJson, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (utf8 == NULL) return RESULT_MEMALLOC_FAILED;
    n = (*env)->GetArrayLength(env, utf8);
    if (n > MAX_PAYLOAD) {
        call_pack_listener(env, clazz, h, commandID, RESULT_SIZE_TOO_LONG, NULL, 0, command);
        return RESULT_SIZE_TOO_LONG;
    }
    total = HEADER_SIZE + (size_t) n + 1;
    frame = (unsigned char *) malloc(total);
    if (frame == NULL) return RESULT_MEMALLOC_FAILED;
    frame[0] = FRAME_MAGIC;
    frame[1] = (unsigned char) command;
    frame[2] = (unsigned char) (commandID & 0xFF);
    frame[3] = (unsigned char) ((commandID >> 8) & 0xFF);
    frame[4] = (unsigned char) ((commandID >> 16) & 0xFF);
    frame[5] = (unsigned char) ((commandID >> 24) & 0xFF);
    frame[6] = (unsigned char) (n & 0xFF);
    frame[7] = (unsigned char) ((n >> 8) & 0xFF);
    (*env)->GetByteArrayRegion(env, utf8, 0, n, (jbyte *) (frame + HEADER_SIZE));
    frame[total - 1] = checksum(frame, total - 1);
    call_pack_listener(env, clazz, h, commandID, RESULT_SUCCESS, frame, total, command);
    free(frame);
    return RESULT_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_valvibex_BLECmd_DataUnpack(JNIEnv *env, jclass clazz, jlong hBLE, jbyteArray dataBytes) {
    ble_handle *h = handle_of(hBLE);
    jsize n;
    jint result = RESULT_SUCCESS;
    if (h == NULL) return RESULT_INVALID_HANDLE;
    if (dataBytes == NULL) return RESULT_INVALID_ARGV;
    n = (*env)->GetArrayLength(env, dataBytes);
    if (h->len + (size_t) n > h->cap) {
        size_t cap = h->len + (size_t) n;
        unsigned char *grown = (unsigned char *) realloc(h->buf, cap);
        if (grown == NULL) return RESULT_MEMALLOC_FAILED;
        h->buf = grown;
        h->cap = cap;
    }
    (*env)->GetByteArrayRegion(env, dataBytes, 0, n, (jbyte *) (h->buf + h->len));
    h->len += (size_t) n;

    while (h->len > 0) {
        size_t plen, total;
        jbyte command;
        jint id;
        if (h->buf[0] != FRAME_MAGIC) {
            h->len = 0;
            call_unpack_listener(env, clazz, h, 0, RESULT_RESPONSE_INVALID, NULL, 0, 0);
            return RESULT_RESPONSE_INVALID;
        }
        if (h->len < HEADER_SIZE) break;              /* wait for the rest of the header */
        plen = (size_t) h->buf[6] | ((size_t) h->buf[7] << 8);
        total = HEADER_SIZE + plen + 1;
        if (h->len < total) break;                    /* wait for the rest of the frame */
        command = (jbyte) h->buf[1];
        id = (jint) ((uint32_t) h->buf[2] | ((uint32_t) h->buf[3] << 8)
                | ((uint32_t) h->buf[4] << 16) | ((uint32_t) h->buf[5] << 24));
        if (checksum(h->buf, total - 1) != h->buf[total - 1]) {
            result = RESULT_CHECKSUM_INVALID;
            call_unpack_listener(env, clazz, h, id, result, NULL, 0, command);
        } else {
            result = RESULT_SUCCESS;
            call_unpack_listener(env, clazz, h, id, result, h->buf + HEADER_SIZE, plen, command);
        }
        memmove(h->buf, h->buf + total, h->len - total);
        h->len -= total;
    }
    return result;
}

JNIEXPORT jstring JNICALL Java_com_valvibex_BLECmd_StrError(JNIEnv *env, jclass clazz, jint errorCode) {
    const char *text;
    switch (errorCode) {
        case RESULT_SUCCESS:           text = "Success"; break;
        case RESULT_INVALID_ARGV:      text = "Invalid argument"; break;
        case RESULT_INVALID_HANDLE:    text = "Invalid handle"; break;
        case RESULT_MEMALLOC_FAILED:   text = "Memory allocation failed"; break;
        case RESULT_CHECKSUM_INVALID:  text = "Checksum invalid"; break;
        case RESULT_RESPONSE_INVALID:  text = "Response invalid"; break;
        case RESULT_INVALID_MODEL:     text = "Invalid model"; break;
        case RESULT_SIZE_TOO_LONG:     text = "Size too long"; break;
        default:                       text = "Failed"; break;
    }
    return (*env)->NewStringUTF(env, text);
}
