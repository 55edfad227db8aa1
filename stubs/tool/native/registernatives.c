/*
 * Stand-in for the tool install: the native libraries tdl and ccsnapshot, not the tools' own.
 * Built once for each, with -DBOOTSTRAP=ThreadDBootstrap or -DBOOTSTRAP=CCoverageBootstrap.
 * registerNativeMethods answers true when it is handed a ClassLoader.
 */
#include <jni.h>

#define NATIVE_NAME(cls) Java_intuitive_ide_borland_jb10_##cls##_registerNativeMethods
#define NATIVE(cls) NATIVE_NAME(cls)

JNIEXPORT jboolean JNICALL NATIVE(BOOTSTRAP)(JNIEnv *env, jclass cls, jobject obj)
{
    jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
    return obj != NULL && (*env)->IsInstanceOf(env, obj, loaderClass);
}
