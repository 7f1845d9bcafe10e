/*
 * Stand-in for the native SDK behind com.fennolor.daizong.DaiZong, which can't be had here.
 * Each call only reports itself and its arguments on standard error.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *call, jstring first, jstring second)
{
    const char *a = first ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
    const char *b = second ? (*env)->GetStringUTFChars(env, second, NULL) : NULL;
    fprintf(stderr, "DaiZong.%s(%s, %s)\n", call, a ? a : "null", b ? b : "null");
    if (a) (*env)->ReleaseStringUTFChars(env, first, a);
    if (b) (*env)->ReleaseStringUTFChars(env, second, b);
}

JNIEXPORT void JNICALL Java_com_fennolor_daizong_DaiZong_initZLSDK(JNIEnv *env, jclass cls)
{
    fprintf(stderr, "DaiZong.initZLSDK()\n");
}

JNIEXPORT void JNICALL Java_com_fennolor_daizong_DaiZong_setActivity(JNIEnv *env, jclass cls, jobject activity)
{
    if (!activity) {
        fprintf(stderr, "DaiZong.setActivity(null)\n");
        return;
    }
    jclass type = (*env)->GetObjectClass(env, activity);
    jmethodID getName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, type), "getName", "()Ljava/lang/String;");
    jstring name = (jstring) (*env)->CallObjectMethod(env, type, getName);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    fprintf(stderr, "DaiZong.setActivity(%s)\n", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

JNIEXPORT void JNICALL Java_com_fennolor_daizong_DaiZong_reSetDeviceId(JNIEnv *env, jclass cls, jstring s, jstring s2)
{
    report(env, "reSetDeviceId", s, s2);
}

JNIEXPORT void JNICALL Java_com_fennolor_daizong_DaiZong_reSetAdjustId(JNIEnv *env, jclass cls, jstring s, jstring s2)
{
    report(env, "reSetAdjustId", s, s2);
}
