/* Stand-in for the game engine's native side of FirebaseServiceAnalytics: on OnAppInstanceIdReady it reads the id
   back through FirebaseServiceCore.analyticsModule().getAppInstanceId(), as the engine does, prints it and keeps it
   (read back through standin.engine.FirebaseServiceNative). */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int ready_count;
static int have_id;
static char last_id[256];

JNIEXPORT void JNICALL
Java_com_garvidor_ds_FirebaseService_FirebaseServiceAnalytics_OnAppInstanceIdReady(JNIEnv *env, jclass clazz)
{
    ready_count++;
    have_id = 0;
    jclass core = (*env)->FindClass(env, "com/garvidor/ds/FirebaseService/FirebaseServiceCore");
    if (core == NULL) return;
    jmethodID module = (*env)->GetStaticMethodID(env, core, "analyticsModule",
            "()Lcom/garvidor/ds/FirebaseService/FirebaseServiceAnalytics;");
    if (module == NULL) return;
    jobject analytics = (*env)->CallStaticObjectMethod(env, core, module);
    if ((*env)->ExceptionCheck(env)) return;
    jstring id = NULL;
    if (analytics != NULL) {
        jmethodID getter = (*env)->GetMethodID(env, clazz, "getAppInstanceId", "()Ljava/lang/String;");
        if (getter == NULL) return;
        id = (jstring) (*env)->CallObjectMethod(env, analytics, getter);
        if ((*env)->ExceptionCheck(env)) return;
    }
    if (id == NULL) {
        printf("[firebaseservice] OnAppInstanceIdReady: app instance id = (none)\n");
    } else {
        const char *text = (*env)->GetStringUTFChars(env, id, NULL);
        if (text == NULL) return;
        printf("[firebaseservice] OnAppInstanceIdReady: app instance id = %s\n", text);
        strncpy(last_id, text, sizeof last_id - 1);
        have_id = 1;
        (*env)->ReleaseStringUTFChars(env, id, text);
    }
    fflush(stdout);
}

JNIEXPORT jstring JNICALL
Java_standin_engine_FirebaseServiceNative_lastAppInstanceId(JNIEnv *env, jclass clazz)
{
    return have_id ? (*env)->NewStringUTF(env, last_id) : NULL;
}

JNIEXPORT jint JNICALL
Java_standin_engine_FirebaseServiceNative_appInstanceIdReadyCount(JNIEnv *env, jclass clazz)
{
    return ready_count;
}
