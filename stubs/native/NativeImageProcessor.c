/*
 * Native library of the stand-in for the zomato photo filters (package
 * com.zomato.photofilters.imageprocessors), built here from this source as
 * libNativeImageProcessor.so. The app loads it at start with
 * System.loadLibrary("NativeImageProcessor"), as it would load the library's own. The stand-in
 * does all its image work in Java and declares no native methods, so this library only tells the
 * JVM which JNI version it needs and registers nothing.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return JNI_VERSION_1_6;
}
