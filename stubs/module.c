/* Stand-in for the vendor's "module" library: tells Module whether this CPU has NEON. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_belrebex_catcheye_jni_Module_hasNeon( JNIEnv *env, jclass cls )
{
#ifdef __ARM_NEON
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}
