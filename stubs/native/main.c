/*
 * Stand-in for the native library "main", built with gcc for this machine's JVM.
 *
 * The game engine is a plain stand-in: it keeps the settings that the app hands it and reports
 * what it receives through android.util.Log, tag "game". The disc tools (the image check, the
 * unpack and the game check) are a small working replacement that reads Xbox (XDVDFS) disc
 * images for real.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define VERSION "0.1 (stand-in)"

static void say(JNIEnv *env, const char *fmt, ...)
{
    char buf[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i",
        "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "game");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* ---- The game ---- */

static int widescreen, rstick, vibration = 1, photo, map = -1;
static const char *MAPS[] = { "Garage", "Downtown", "Harbor", "Skyline" };
#define MAP_COUNT (int)(sizeof MAPS / sizeof MAPS[0])

JNIEXPORT void JNICALL Java_com_elmeren_jsrfunleashed_JsrfActivity_nativeLog(
    JNIEnv *env, jclass c, jstring line)
{
    const char *s = (*env)->GetStringUTFChars(env, line, NULL);
    say(env, "%s", s);
    (*env)->ReleaseStringUTFChars(env, line, s);
}

JNIEXPORT void JNICALL Java_com_elmeren_jsrfunleashed_JsrfActivity_nativeTouch(
    JNIEnv *env, jclass c, jint keys, jint buttons, jint x, jint y, jboolean stick,
    jboolean controls)
{
    static int last[6] = { -1, -1, -1, -1, -1, -1 };
    int now[6] = { keys, buttons, x, y, stick, controls };
    if (memcmp(now, last, sizeof now) != 0) {
        memcpy(last, now, sizeof now);
        say(env, "touch keys=%d buttons=%d stick=%d,%d held=%d controls=%d",
            keys, buttons, x, y, stick, controls);
    }
}

JNIEXPORT jboolean JNICALL Java_com_elmeren_jsrfunleashed_JsrfActivity_nativeWidescreen(
    JNIEnv *env, jclass c)
{
    return widescreen;
}

JNIEXPORT void JNICALL Java_com_elmeren_jsrfunleashed_JsrfActivity_nativeSetWidescreen(
    JNIEnv *env, jclass c, jboolean on)
{
    widescreen = on;
    say(env, "widescreen %s", on ? "on" : "off");
}

JNIEXPORT jint JNICALL Java_com_elmeren_jsrfunleashed_JsrfActivity_nativeRstickCamera(
    JNIEnv *env, jclass c)
{
    return rstick;
}

JNIEXPORT void JNICALL Java_com_elmeren_jsrfunleashed_JsrfActivity_nativeSetRstickCamera(
    JNIEnv *env, jclass c, jint v)
{
    rstick = v;
    say(env, "right-stick camera %d", v);
}

JNIEXPORT void JNICALL Java_com_elmeren_jsrfunleashed_JsrfActivity_nativePhotoMode(
    JNIEnv *env, jclass c)
{
    photo = 1;
    say(env, "photo mode on");
}

JNIEXPORT jobjectArray JNICALL Java_com_elmeren_jsrfunleashed_JsrfActivity_nativeMapNames(
    JNIEnv *env, jclass c)
{
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jobjectArray out = (*env)->NewObjectArray(env, MAP_COUNT, str, NULL);
    for (int i = 0; i < MAP_COUNT; i++) {
        jstring s = (*env)->NewStringUTF(env, MAPS[i]);
        (*env)->SetObjectArrayElement(env, out, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

JNIEXPORT void JNICALL Java_com_elmeren_jsrfunleashed_JsrfActivity_nativeGoToMap(
    JNIEnv *env, jclass c, jint n)
{
    if (n < 0 || n >= MAP_COUNT) {
        say(env, "no map %d", n);
        return;
    }
    map = n;
    say(env, "map %d: %s", n, MAPS[n]);
}

JNIEXPORT void JNICALL Java_com_elmeren_jsrfunleashed_JsrfActivity_nativeSetVibration(
    JNIEnv *env, jclass c, jboolean on)
{
    vibration = on;
    say(env, "vibration %s", on ? "on" : "off");
}

JNIEXPORT jstring JNICALL Java_com_elmeren_jsrfunleashed_JsrfActivity_nativeVersion(
    JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT jstring JNICALL Java_com_elmeren_jsrfunleashed_SetupActivity_nativeVersion(
    JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, VERSION);
}

/* ---- The disc tools ---- */

#define SECTOR 2048LL
#define MAGIC "MICROSOFT*XBOX*MEDIA"
/* Where the game partition starts in an image of the whole disc */
#define GAME_PARTITION 0x18300000LL

typedef struct {
    int fd;
    long long base;           /* the start of the volume: 0, or the game partition */
    uint32_t root, rootSize;  /* the root directory table's sector and size */
} Volume;

static uint32_t le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static uint32_t le32(const unsigned char *p) { return le16(p) | le16(p + 2) << 16; }

/* Reads len bytes at off; 0 when all were read */
static int readAt(int fd, void *buf, size_t len, long long off)
{
    while (len > 0) {
        ssize_t n = pread(fd, buf, len, off);
        if (n <= 0) {
            if (n == 0) {
                errno = EIO;
            }
            return -1;
        }
        buf = (char *) buf + n;
        len -= n;
        off += n;
    }
    return 0;
}

/* Opens "fd:N" as the descriptor N and finds the XDVDFS volume in it; 0 when found */
static int findVolume(JNIEnv *env, jstring source, Volume *v)
{
    const char *s = (*env)->GetStringUTFChars(env, source, NULL);
    v->fd = strncmp(s, "fd:", 3) == 0 ? atoi(s + 3) : -1;
    (*env)->ReleaseStringUTFChars(env, source, s);
    long long bases[] = { 0, GAME_PARTITION };
    for (int i = 0; i < 2; i++) {
        unsigned char d[28];
        if (readAt(v->fd, d, sizeof d, bases[i] + 0x10000) == 0
                && memcmp(d, MAGIC, 20) == 0) {
            v->base = bases[i];
            v->root = le32(d + 20);
            v->rootSize = le32(d + 24);
            return 0;
        }
    }
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_elmeren_jsrfunleashed_SetupActivity_nativeCheckImage(
    JNIEnv *env, jclass c, jstring source)
{
    Volume v;
    if (findVolume(env, source, &v) == 0) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, "This file is not an Xbox disc image: there is no "
        "Xbox (XDVDFS) volume in it. Choose the .iso of the game's disc.");
}

typedef struct {
    JNIEnv *env;
    jobject activity;
    jmethodID progress;
    Volume v;
    int write;                /* 0 counts the bytes of all files, 1 writes them */
    long long done, total;
    char err[1024];
} Unpack;

/* Tells the activity how far it is; 0 when it is to go on */
static int report(Unpack *u)
{
    jboolean go = (*u->env)->CallBooleanMethod(u->env, u->activity, u->progress,
        (jlong) u->done, (jlong) u->total);
    if ((*u->env)->ExceptionCheck(u->env) || !go) {
        (*u->env)->ExceptionClear(u->env);
        snprintf(u->err, sizeof u->err, "Stopped: the image was not unpacked.");
        return -1;
    }
    return 0;
}

static int copyFile(Unpack *u, const char *path, uint32_t sector, uint32_t size)
{
    int out = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (out < 0) {
        snprintf(u->err, sizeof u->err, "Could not write %s: %s", path, strerror(errno));
        return -1;
    }
    static char buf[1 << 20];
    long long off = u->v.base + sector * SECTOR;
    int r = 0;
    while (r == 0 && size > 0) {
        size_t n = size < sizeof buf ? size : sizeof buf;
        if (readAt(u->v.fd, buf, n, off) != 0) {
            snprintf(u->err, sizeof u->err, "Could not read the disc image: %s",
                strerror(errno));
            r = -1;
        } else if (write(out, buf, n) != (ssize_t) n) {
            snprintf(u->err, sizeof u->err, "Could not write %s: %s", path, strerror(errno));
            r = -1;
        } else {
            off += n;
            size -= n;
            u->done += n;
            r = report(u);
        }
    }
    close(out);
    return r == 0 ? report(u) : r;
}

static int walkTable(Unpack *u, const char *dir, uint32_t sector, uint32_t size);

/* One entry of a directory table and its subtrees, in order */
static int walkEntry(Unpack *u, const unsigned char *t, uint32_t size, uint32_t off,
    const char *dir, int depth)
{
    if (off + 14 > size || off + 14 + t[off + 13] > size || depth > 4096) {
        snprintf(u->err, sizeof u->err, "The disc image is damaged: a directory table "
            "under %s is cut short.", dir);
        return -1;
    }
    if (le16(t + off) == 0xFFFF) {
        return 0; /* an empty table: all of it is filler */
    }
    uint32_t left = le16(t + off), right = le16(t + off + 2);
    uint32_t sector = le32(t + off + 4), len = le32(t + off + 8);
    char path[4096];
    snprintf(path, sizeof path, "%s/%.*s", dir, t[off + 13], (const char *) t + off + 14);
    if (left != 0 && walkEntry(u, t, size, left * 4, dir, depth + 1) != 0) {
        return -1;
    }
    if (t[off + 12] & 0x10) {
        if (u->write && mkdir(path, 0755) != 0 && errno != EEXIST) {
            snprintf(u->err, sizeof u->err, "Could not make %s: %s", path, strerror(errno));
            return -1;
        }
        if (walkTable(u, path, sector, len) != 0) {
            return -1;
        }
    } else if (!u->write) {
        u->total += len;
    } else if (copyFile(u, path, sector, len) != 0) {
        return -1;
    }
    return right != 0 ? walkEntry(u, t, size, right * 4, dir, depth + 1) : 0;
}

static int walkTable(Unpack *u, const char *dir, uint32_t sector, uint32_t size)
{
    if (size == 0) {
        return 0;
    }
    unsigned char *t = malloc(size);
    if (t == NULL || readAt(u->v.fd, t, size, u->v.base + sector * SECTOR) != 0) {
        snprintf(u->err, sizeof u->err, "Could not read the disc image: %s",
            t == NULL ? "out of memory" : strerror(errno));
        free(t);
        return -1;
    }
    int r = walkEntry(u, t, size, 0, dir, 0);
    free(t);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_elmeren_jsrfunleashed_SetupActivity_nativeUnpack(
    JNIEnv *env, jobject self, jstring source, jstring destDir)
{
    Unpack u = { env, self, NULL };
    jclass c = (*env)->GetObjectClass(env, self);
    u.progress = (*env)->GetMethodID(env, c, "onUnpackProgress", "(JJ)Z");
    if (findVolume(env, source, &u.v) != 0) {
        return (*env)->NewStringUTF(env, "The disc image could not be read.");
    }
    const char *dir = (*env)->GetStringUTFChars(env, destDir, NULL);
    int r;
    if (mkdir(dir, 0755) != 0 && errno != EEXIST) {
        snprintf(u.err, sizeof u.err, "Could not make %s: %s", dir, strerror(errno));
        r = -1;
    } else {
        r = walkTable(&u, dir, u.v.root, u.v.rootSize);
        if (r == 0) {
            u.write = 1;
            r = walkTable(&u, dir, u.v.root, u.v.rootSize);
        }
    }
    if (r == 0) {
        say(env, "unpacked %lld bytes into %s", u.done, dir);
    }
    (*env)->ReleaseStringUTFChars(env, destDir, dir);
    return r == 0 ? NULL : (*env)->NewStringUTF(env, u.err);
}

JNIEXPORT jstring JNICALL Java_com_elmeren_jsrfunleashed_SetupActivity_nativeCheckGame(
    JNIEnv *env, jclass c, jstring path)
{
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    char file[4096], head[4] = { 0 };
    snprintf(file, sizeof file, "%s/default.xbe", dir);
    (*env)->ReleaseStringUTFChars(env, path, dir);
    int fd = open(file, O_RDONLY);
    if (fd < 0) {
        char msg[4200];
        snprintf(msg, sizeof msg, "default.xbe could not be read: %s", strerror(errno));
        return (*env)->NewStringUTF(env, msg);
    }
    ssize_t n = read(fd, head, sizeof head);
    close(fd);
    if (n != sizeof head || memcmp(head, "XBEH", 4) != 0) {
        return (*env)->NewStringUTF(env,
            "default.xbe is not an Xbox executable: it does not start with XBEH.");
    }
    return NULL;
}
