/*
 * Stand-in for the game's native library (the cocos2d-x game built for the device). It implements
 * every native method of com.zalrilin.qile.JniHelper and prints each call, with its arguments, on
 * Java's System.out, so that a run or a test shows what the native side was told.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#include "com_zalrilin_qile_JniHelper.h"

static void print(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jclass stream = (*env)->GetObjectClass(env, out);
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), text);
}

static const char *chars(JNIEnv *env, jstring s) {
    return s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
}

#define CALL(name) JNIEXPORT void JNICALL Java_com_zalrilin_qile_JniHelper_##name(JNIEnv *env, jclass cls) \
    { print(env, "[native] " #name "()"); }

CALL(shareGameCallback)
CALL(playVideoCallback)
CALL(reloadConfig)
CALL(returnLogin)
CALL(applicationDidEnterBackground)
CALL(applicationWillEnterForeground)

JNIEXPORT void JNICALL Java_com_zalrilin_qile_JniHelper_saveLoginInfo(JNIEnv *env, jclass cls,
        jstring uid, jstring extension, jstring extra, jboolean flag) {
    print(env, "[native] saveLoginInfo(uid=%s, extension=%s, extra=%s, flag=%s)",
            chars(env, uid), chars(env, extension), chars(env, extra), flag ? "true" : "false");
}

JNIEXPORT jint JNICALL Java_com_zalrilin_qile_JniHelper_getGameLibVersion(JNIEnv *env, jclass cls) {
    print(env, "[native] getGameLibVersion() = 1");
    return 1;
}
