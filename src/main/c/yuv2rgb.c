/*
 * The native image library that HImageUtils loads: GRAY, INVERT and SEPIA change a bitmap in
 * place, BmpRotateLeft returns it turned a quarter turn to the left. Pixels go through the
 * Bitmap's own Java methods, so no NDK is needed.
 */
#include <jni.h>

static jint bitmap_size(JNIEnv *env, jobject bmp, jint *width, jint *height)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    *width = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *height = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    return *width * *height;
}

static void transfer_pixels(JNIEnv *env, jobject bmp, const char *method, jintArray pixels, jint width, jint height)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bmp, mid, pixels, 0, width, 0, 0, width, height);
}

static jint clamp(double value)
{
    return value > 255 ? 255 : (jint) value;
}

/* mode 0: grey, 1: invert, 2: sepia; alpha stays */
static void apply_effect(JNIEnv *env, jobject bmp, int mode)
{
    jint width, height;
    jint count = bitmap_size(env, bmp, &width, &height);
    if (count <= 0) return;
    jintArray pixels = (*env)->NewIntArray(env, count);
    transfer_pixels(env, bmp, "getPixels", pixels, width, height);
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jint i = 0; i < count; i++) {
        jint a = p[i] & 0xff000000;
        jint r = (p[i] >> 16) & 0xff, g = (p[i] >> 8) & 0xff, b = p[i] & 0xff;
        if (mode == 0) {
            r = g = b = clamp(0.299 * r + 0.587 * g + 0.114 * b);
        } else if (mode == 1) {
            r = 255 - r; g = 255 - g; b = 255 - b;
        } else {
            jint sr = clamp(0.393 * r + 0.769 * g + 0.189 * b);
            jint sg = clamp(0.349 * r + 0.686 * g + 0.168 * b);
            b = clamp(0.272 * r + 0.534 * g + 0.131 * b);
            r = sr; g = sg;
        }
        p[i] = a | (r << 16) | (g << 8) | b;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    transfer_pixels(env, bmp, "setPixels", pixels, width, height);
}

JNIEXPORT void JNICALL Java_com_talvonex_Common_HImageUtils_GRAY(JNIEnv *env, jclass cls, jobject bmp)
{
    apply_effect(env, bmp, 0);
}

JNIEXPORT void JNICALL Java_com_talvonex_Common_HImageUtils_INVERT(JNIEnv *env, jclass cls, jobject bmp)
{
    apply_effect(env, bmp, 1);
}

JNIEXPORT void JNICALL Java_com_talvonex_Common_HImageUtils_SEPIA(JNIEnv *env, jclass cls, jobject bmp)
{
    apply_effect(env, bmp, 2);
}

JNIEXPORT jobject JNICALL Java_com_talvonex_Common_HImageUtils_BmpRotateLeft(JNIEnv *env, jclass cls, jobject bmp)
{
    jint width, height;
    jint count = bitmap_size(env, bmp, &width, &height);
    jclass bitmapClass = (*env)->GetObjectClass(env, bmp);
    jobject config = (*env)->CallObjectMethod(env, bmp,
            (*env)->GetMethodID(env, bitmapClass, "getConfig", "()Landroid/graphics/Bitmap$Config;"));
    jobject rotated = (*env)->CallStaticObjectMethod(env, bitmapClass,
            (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
                    "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
            height, width, config);
    if (rotated == NULL || count <= 0) return rotated;

    jintArray source = (*env)->NewIntArray(env, count);
    jintArray target = (*env)->NewIntArray(env, count);
    transfer_pixels(env, bmp, "getPixels", source, width, height);
    jint *s = (*env)->GetIntArrayElements(env, source, NULL);
    jint *t = (*env)->GetIntArrayElements(env, target, NULL);
    /* source (x, y) goes to (y, width - 1 - x) in the height-wide result */
    for (jint y = 0; y < height; y++)
        for (jint x = 0; x < width; x++)
            t[(width - 1 - x) * height + y] = s[y * width + x];
    (*env)->ReleaseIntArrayElements(env, source, s, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, target, t, 0);
    transfer_pixels(env, rotated, "setPixels", target, height, width);
    return rotated;
}
