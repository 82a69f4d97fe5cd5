/* The native library "echo": JNI for Wrapper's serial ports and the SAM module's frames. */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <asm/termbits.h>

static jfieldID fd_field(JNIEnv *env)
{
    return (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
}

static int get_fd(JNIEnv *env, jobject fd)
{
    return (*env)->GetIntField(env, fd, fd_field(env));
}

/* Raw 8N1 at any rate (termios2 with BOTHER); the callers pass parity "no" only. */
JNIEXPORT jobject JNICALL Java_com_ixrerex_libecho5_Wrapper_open(JNIEnv *env, jclass cls, jstring path, jint baudRate, jstring parity)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY);
    struct termios2 tio;
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (fd < 0)
        return NULL;
    if (ioctl(fd, TCGETS2, &tio) < 0)
    {
        close(fd);
        return NULL;
    }
    tio.c_iflag = 0;
    tio.c_oflag = 0;
    tio.c_lflag = 0;
    tio.c_cflag = CS8 | CREAD | CLOCAL | BOTHER;
    tio.c_ispeed = tio.c_ospeed = baudRate;
    tio.c_cc[VMIN] = 1;
    tio.c_cc[VTIME] = 0;
    if (ioctl(fd, TCSETS2, &tio) < 0)
    {
        close(fd);
        return NULL;
    }
    jclass type = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject result = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    (*env)->SetIntField(env, result, fd_field(env), fd);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ixrerex_libecho5_Wrapper_close(JNIEnv *env, jobject self, jobject fd)
{
    int f = get_fd(env, fd);
    /* Close_port's streams have already closed it and set the field to -1. */
    if (f == -1)
        return 0;
    (*env)->SetIntField(env, fd, fd_field(env), -1);
    return close(f);
}

/* The count read, -2 when nothing comes within timeout ms, -1 on error. */
JNIEXPORT jint JNICALL Java_com_ixrerex_libecho5_Wrapper_serial_1read(JNIEnv *env, jobject self, jobject fd, jbyteArray buffer, jint size, jint timeout)
{
    struct pollfd p = { get_fd(env, fd), POLLIN, 0 };
    int n = poll(&p, 1, timeout);
    if (n == 0)
        return -2;
    if (n < 0)
        return -1;
    jbyte *data = malloc(size);
    n = read(p.fd, data, size);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buffer, 0, n, data);
    free(data);
    return n < 0 ? -1 : n;
}

JNIEXPORT jint JNICALL Java_com_ixrerex_libecho5_Wrapper_serial_1write(JNIEnv *env, jobject self, jobject fd, jbyteArray buffer, jint size)
{
    jbyte *data = malloc(size);
    int n = -1;
    (*env)->GetByteArrayRegion(env, buffer, 0, size, data);
    if (!(*env)->ExceptionCheck(env))
        n = write(get_fd(env, fd), data, size);
    free(data);
    return n < 0 ? -1 : n;
}

/*
 * Sends 02 LEN_H LEN_L CMD DATA... BCC and reads one reply, 02 LEN_H LEN_L CMD STATUS DATA... BCC,
 * waiting up to a second for each part. Returns the reply's byte count, -1 when none comes whole.
 */
JNIEXPORT jint JNICALL Java_com_ixrerex_libecho5_Wrapper_SendData(JNIEnv *env, jobject self, jobject fd, jbyteArray data, jint dataSize, jint cmd, jbyteArray resp, jint respSize)
{
    unsigned char frame[65541];
    int f = get_fd(env, fd), i, n, got = 0, total = dataSize + 5;
    frame[0] = 0x02;
    frame[1] = dataSize >> 8;
    frame[2] = dataSize;
    frame[3] = cmd;
    (*env)->GetByteArrayRegion(env, data, 0, dataSize, (jbyte *)frame + 4);
    frame[total - 1] = 0;
    for (i = 0; i < total - 1; i++)
        frame[total - 1] ^= frame[i];
    if ((*env)->ExceptionCheck(env) || write(f, frame, total) != total)
        return -1;
    /* The header and BCC first; LEN then gives the whole size. */
    total = 6;
    while (got < total)
    {
        struct pollfd p = { f, POLLIN, 0 };
        if (poll(&p, 1, 1000) <= 0 || (n = read(f, frame + got, total - got)) <= 0)
            return -1;
        got += n;
        if (got >= 3)
            total = ((frame[1] << 8) | frame[2]) + 6;
    }
    (*env)->SetByteArrayRegion(env, resp, 0, got < respSize ? got : respSize, (jbyte *)frame);
    return got;
}
