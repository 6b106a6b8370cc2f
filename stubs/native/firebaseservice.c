/* Stand-in for the game engine's native side of FirebaseServiceAnalytics: on OnAppInstanceIdReady it reads the id
   back through FirebaseServiceCore.analyticsModule().getAppInstanceId(), as the engine does, and prints it. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_com_garvidor_ds_FirebaseService_FirebaseServiceAnalytics_OnAppInstanceIdReady(JNIEnv *env, jclass clazz)
{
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
        (*env)->ReleaseStringUTFChars(env, id, text);
    }
    fflush(stdout);
}
