/*
 * Stand-in for the native device utility library (libDUTUtil-JNI) that
 * com.valvibex.DUTUtil.DUTUtil loads: only the functions the app calls. A handle is a small
 * allocation; inetNtoA formats an IPv4 address held as in_addr.s_addr.
 *
 * LAN discovery: the LAN is the loopback net 127.0.0.0/8. A query datagram "DUT_DISCOVER" is
 * broadcast to 127.255.255.255, UDP port 9999; each device on the LAN (stubs.camera.CameraStandIn
 * after joinLan) answers from its own address with lines "ProductID=..", "MacAddress=..",
 * "FirmwareVersion=..", "SSID=..". Answers are collected until `responses` have come, the timeout
 * has passed, or none has come for QUIET_MS (replies on the loopback come at once).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define DUT_RESULT_SUCCESS         0
#define DUT_RESULT_INVALID_HANDLE -2
#define DUT_RESULT_FAILED         -1

#define DISCOVERY_PORT  9999
#define DISCOVERY_QUERY "DUT_DISCOVER"
#define QUIET_MS        300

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

static long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000L + tv.tv_usec / 1000;
}

static void set_string(JNIEnv *env, jclass cls, jobject obj, const char *field, const char *value) {
    jfieldID fid = (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;");
    jstring str = (*env)->NewStringUTF(env, value);
    (*env)->SetObjectField(env, obj, fid, str);
    (*env)->DeleteLocalRef(env, str);
}

/* One answer ("key=value" lines) as a DUT_PKT_GET_INFO added to the list. */
static void add_device(JNIEnv *env, jobject list, char *answer, struct in_addr from) {
    jclass cls = (*env)->FindClass(env, "com/valvibex/DUTUtil/DUT_PKT_GET_INFO");
    jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    char *line, *save = NULL;
    jclass list_cls;
    for (line = strtok_r(answer, "\n", &save); line != NULL; line = strtok_r(NULL, "\n", &save)) {
        char *eq = strchr(line, '=');
        if (eq == NULL) continue;
        *eq = 0;
        if (strcmp(line, "ProductID") == 0 || strcmp(line, "MacAddress") == 0
                || strcmp(line, "FirmwareVersion") == 0 || strcmp(line, "SSID") == 0) {
            set_string(env, cls, info, line, eq + 1);
        }
    }
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "IPAddress", "J"), (jlong) (uint32_t) from.s_addr);
    list_cls = (*env)->GetObjectClass(env, list);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, list_cls, "add", "(Ljava/lang/Object;)Z"), info);
    (*env)->DeleteLocalRef(env, info);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, list_cls);
}

JNIEXPORT jint JNICALL Java_com_valvibex_DUTUtil_DUTUtil_DUTUtil_1deviceDiscovers(JNIEnv *env, jclass clazz, jint timeout, jint responses, jobject result) {
    struct sockaddr_in to, from;
    socklen_t from_len;
    char answer[1024];
    int on = 1, found = 0, fd;
    long end = now_ms() + timeout;

    fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0) return DUT_RESULT_FAILED;
    setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &on, sizeof(on));
    memset(&to, 0, sizeof(to));
    to.sin_family = AF_INET;
    to.sin_port = htons(DISCOVERY_PORT);
    to.sin_addr.s_addr = inet_addr("127.255.255.255");
    if (sendto(fd, DISCOVERY_QUERY, strlen(DISCOVERY_QUERY), 0, (struct sockaddr *) &to, sizeof(to)) < 0) {
        close(fd);
        return DUT_RESULT_FAILED;
    }
    while (found < responses) {
        struct pollfd pfd;
        long left = end - now_ms();
        ssize_t n;
        if (left <= 0) break;
        pfd.fd = fd;
        pfd.events = POLLIN;
        if (poll(&pfd, 1, left < QUIET_MS ? (int) left : QUIET_MS) <= 0) break;
        from_len = sizeof(from);
        n = recvfrom(fd, answer, sizeof(answer) - 1, 0, (struct sockaddr *) &from, &from_len);
        if (n <= 0) continue;
        answer[n] = 0;
        add_device(env, result, answer, from.sin_addr);
        found++;
    }
    close(fd);
    return DUT_RESULT_SUCCESS;
}

JNIEXPORT jstring JNICALL Java_com_valvibex_DUTUtil_DUTUtil_DUTUtil_1inetNtoA(JNIEnv *env, jclass clazz, jlong netAddr) {
    struct in_addr addr;
    addr.s_addr = (in_addr_t) (uint32_t) netAddr;
    return (*env)->NewStringUTF(env, inet_ntoa(addr));
}
