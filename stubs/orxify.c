/*
 * Stand-in for the native tunnel engine liborxify, which is not rebuilt here.
 * It carries no packets: start_orxify reports the tunnel up (message 7 to the
 * service's handler) and blocks until stop_orxify() is called or the fd is closed.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <unistd.h>

static volatile int stop_requested;

JNIEXPORT jint JNICALL Java_com_lanrivio_anonify_OrxifyService_start_1orxify(
    JNIEnv *env, jobject service, jint fd, jlongArray bypass_uids)
{
    if (fcntl(fd, F_GETFD) == -1)
        return 1;
    stop_requested = 0;

    char line[4096];
    int length = snprintf(line, sizeof line, "orxify: fd %d, bypass uids:", fd);
    jsize count = (*env)->GetArrayLength(env, bypass_uids);
    jlong *uids = (*env)->GetLongArrayElements(env, bypass_uids, NULL);
    for (jsize i = 0; i < count && length < 4000; i++)
        length += snprintf(line + length, sizeof line - length, " %lld", (long long) uids[i]);
    (*env)->ReleaseLongArrayElements(env, bypass_uids, uids, JNI_ABORT);
    /* through System.out, so that the line stands in order with the JVM's own output */
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
        "println", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, line));

    jclass cls = (*env)->GetObjectClass(env, service);
    jobject handler = (*env)->GetObjectField(env, service,
        (*env)->GetFieldID(env, cls, "handler", "Landroid/os/Handler;"));
    jmethodID send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler),
        "sendEmptyMessage", "(I)Z");
    (*env)->CallBooleanMethod(env, handler, send, 7);

    while (!stop_requested && fcntl(fd, F_GETFD) != -1)
        usleep(20000);
    return 0;
}

JNIEXPORT void JNICALL Java_com_lanrivio_anonify_OrxifyService_stop_1orxify(
    JNIEnv *env, jobject service)
{
    stop_requested = 1;
}
