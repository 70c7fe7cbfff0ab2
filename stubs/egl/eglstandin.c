/*
 * Stand-in for the device's EGL. Robolectric has no EGL: the natives of
 * com.google.android.gles_jni.EGLImpl are unresolved there. This library answers the ones that
 * CameraTextureView's render thread reaches, keeping the display, context and window surface as
 * plain handles, so the thread can run its loop with Robolectric's own GLES20. It draws nothing.
 * EGLContext, a javax class, lives outside Robolectric's sandbox, so this library is loaded by
 * EglStandInRunner, which lives there too; the start and the tests that need it run with it.
 */
#include <jni.h>

#define EGL_SUCCESS 0x3000
#define EGL_NOT_INITIALIZED 0x3001
#define EGL_BAD_CONFIG 0x3005
#define EGL_BAD_CONTEXT 0x3006
#define EGL_BAD_NATIVE_WINDOW 0x300B
#define EGL_BAD_SURFACE 0x300D

static jint lastError = EGL_SUCCESS;
static jboolean initialized = JNI_FALSE;
static jlong nextHandle = 1;

static jlong handle_of(JNIEnv *env, jobject object, const char *field)
{
    if (object == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, object);
    jfieldID fid = (*env)->GetFieldID(env, cls, field, "J");
    if (fid == NULL) { (*env)->ExceptionClear(env); return 0; }
    return (*env)->GetLongField(env, object, fid);
}

static jboolean fail(jint error)
{
    lastError = error;
    return JNI_FALSE;
}

#define EGL(name) Java_com_google_android_gles_1jni_EGLImpl_##name

JNIEXPORT void JNICALL EGL(_1nativeClassInit)(JNIEnv *env, jclass cls) {}

/* EGLContext's class set-up reaches GLImpl's too. */
JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass cls) {}

JNIEXPORT jlong JNICALL EGL(_1eglGetDisplay)(JNIEnv *env, jobject self, jobject nativeDisplay)
{
    return 1;
}

JNIEXPORT jboolean JNICALL EGL(eglInitialize)(JNIEnv *env, jobject self, jobject display, jintArray version)
{
    if (handle_of(env, display, "mEGLDisplay") != 1) return fail(EGL_NOT_INITIALIZED);
    if (version != NULL && (*env)->GetArrayLength(env, version) >= 2) {
        jint v[2] = {1, 4};
        (*env)->SetIntArrayRegion(env, version, 0, 2, v);
    }
    initialized = JNI_TRUE;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL EGL(eglChooseConfig)(JNIEnv *env, jobject self, jobject display, jintArray attribs,
        jobjectArray configs, jint size, jintArray count)
{
    if (!initialized) return fail(EGL_NOT_INITIALIZED);
    jint found = 0;
    if (configs != NULL && size > 0) {
        jclass cls = (*env)->FindClass(env, "com/google/android/gles_jni/EGLConfigImpl");
        jobject config = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), (jlong) 1);
        (*env)->SetObjectArrayElement(env, configs, 0, config);
        found = 1;
    }
    if (count != NULL) (*env)->SetIntArrayRegion(env, count, 0, 1, &found);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL EGL(_1eglCreateContext)(JNIEnv *env, jobject self, jobject display, jobject config,
        jobject shareContext, jintArray attribs)
{
    if (!initialized) return fail(EGL_NOT_INITIALIZED);
    if (handle_of(env, config, "mEGLConfig") == 0) return fail(EGL_BAD_CONFIG);
    return nextHandle++;
}

JNIEXPORT jlong JNICALL EGL(_1eglCreateWindowSurfaceTexture)(JNIEnv *env, jobject self, jobject display,
        jobject config, jobject window, jintArray attribs)
{
    if (!initialized) return fail(EGL_NOT_INITIALIZED);
    if (window == NULL) return fail(EGL_BAD_NATIVE_WINDOW);
    return nextHandle++;
}

JNIEXPORT jboolean JNICALL EGL(eglMakeCurrent)(JNIEnv *env, jobject self, jobject display, jobject draw,
        jobject read, jobject context)
{
    if (!initialized) return fail(EGL_NOT_INITIALIZED);
    jlong surface = handle_of(env, draw, "mEGLSurface"), current = handle_of(env, context, "mEGLContext");
    /* No surface and no context releases the current context. */
    return (surface > 0 && current > 0) || (surface == 0 && current == 0);
}

JNIEXPORT jboolean JNICALL EGL(eglDestroySurface)(JNIEnv *env, jobject self, jobject display, jobject surface)
{
    if (!initialized) return fail(EGL_NOT_INITIALIZED);
    return handle_of(env, surface, "mEGLSurface") > 0 ? JNI_TRUE : fail(EGL_BAD_SURFACE);
}

JNIEXPORT jboolean JNICALL EGL(eglDestroyContext)(JNIEnv *env, jobject self, jobject display, jobject context)
{
    if (!initialized) return fail(EGL_NOT_INITIALIZED);
    return handle_of(env, context, "mEGLContext") > 0 ? JNI_TRUE : fail(EGL_BAD_CONTEXT);
}

JNIEXPORT jboolean JNICALL EGL(eglSwapBuffers)(JNIEnv *env, jobject self, jobject display, jobject surface)
{
    if (!initialized) return fail(EGL_NOT_INITIALIZED);
    return handle_of(env, surface, "mEGLSurface") > 0;
}

JNIEXPORT jint JNICALL EGL(eglGetError)(JNIEnv *env, jobject self)
{
    jint error = lastError;
    lastError = EGL_SUCCESS;
    return error;
}

