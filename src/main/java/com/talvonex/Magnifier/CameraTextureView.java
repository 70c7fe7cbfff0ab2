/*
 * Shows the back camera's preview inside a view group, drawn through OpenGL ES 2 on a separate
 * render thread that it starts itself. When the child TextureView's surface appears, a thread sets
 * up EGL on that surface, builds nine filters and routes camera frames into an external texture.
 * It then redraws every 33 ms with the selected filter. Size changes reach the thread as negated
 * previewWidth/previewHeight under this object's lock, and the thread applies them to the
 * viewport. On destruction the preview is stopped and the thread is interrupted and joined before
 * shared filter state is released.
 */
package com.talvonex.Magnifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import gl.render.filter.FilterSlot0;
import gl.render.filter.FilterSlot1;
import gl.render.filter.FilterSlot2;
import gl.render.filter.FilterSlot3;
import gl.render.filter.FilterSlot4;
import gl.render.filter.FilterSlot5;
import gl.render.filter.FilterSlot6;
import gl.render.filter.FilterSlot7;
import gl.render.filter.FilterSlot8;
import gl.render.filter.GlFilter;
import gl.render.filter.TextureUtil;

import com.talvonex.Common.CameraController;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Acts as the render thread's Runnable itself, so run() and the UI-thread callbacks share these
 * fields and use synchronized(this) where they meet.
 */
@SuppressLint({"DefaultLocale"})
public class CameraTextureView extends ViewGroup implements Runnable, TextureView.SurfaceTextureListener {

    CameraController camera;
    Context context;
    // Set when the surface appears or resizes so onLayout repositions the child even if this
    // view's bounds did not change; cleared after that layout.
    boolean needsLayout;
    TextureView textureView;
    // The TextureView's surface, kept for run(), which uses it as the EGL window.
    SurfaceTexture surfaceTexture;
    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;

    // Keys 0 to 8, filled by run() once EGL is current; until then lookups return null.
    private SparseArray<GlFilter> filters = new SparseArray<>();
    private GlFilter currentFilter;
    // Kept so that a filter chosen before the filters exist is applied when run() builds them.
    private int selectedFilterIndex = 0;

    // Receives camera frames and feeds them into textureId on the render thread.
    private SurfaceTexture previewTexture;
    // A negative pair means a new size is waiting to be applied as the viewport.
    private int previewWidth;
    private int previewHeight;
    private Thread renderThread;
    private int textureId;

    public CameraTextureView(Context context) {
        super(context);

        this.context = context;
        textureView = new TextureView(this.context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView);
    }

    // Builds display, config, context and window surface on the given texture and binds them to
    // the calling thread, so it must run on the thread that draws. It returns false on any
    // failure, destroying the context and surface it had made when surface creation or
    // eglMakeCurrent fails.
    private boolean initEgl(SurfaceTexture texture) {
        egl = (EGL10) EGLContext.getEGL();

        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            return false;
        }

        int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version))
            return false;

        int[] configsCount = new int[1];
        EGLConfig[] configs = new EGLConfig[1];

        // OpenGL ES 2, RGBA at 8 bits per channel, with no depth or stencil buffer.
        int[] configSpec = new int[]{
                EGL10.EGL_RENDERABLE_TYPE,
                EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_RED_SIZE,
                8,
                EGL10.EGL_GREEN_SIZE,
                8,
                EGL10.EGL_BLUE_SIZE,
                8,
                EGL10.EGL_ALPHA_SIZE,
                8,
                EGL10.EGL_DEPTH_SIZE,
                0,
                EGL10.EGL_STENCIL_SIZE,
                0,
                EGL10.EGL_NONE
        };
        if (!egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, configsCount)) {
            return false;
        }

        // eglChooseConfig can succeed with zero matches, so the count is checked as well.
        EGLConfig eglConfig = (configsCount[0] > 0) ? configs[0] : null;
        if (eglConfig == null) {
            return false;
        }

        // Requests an OpenGL ES 2 context
        int[] contextSpec = new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };

        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextSpec);
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, texture, null);
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            int error = egl.eglGetError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                Log.e("hantor", "eglCreateWindowSurface returned EGL10.EGL_BAD_NATIVE_WINDOW");
            }
            egl.eglDestroyContext(eglDisplay, eglContext);
            return false;
        }

        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            egl.eglDestroySurface(eglDisplay, eglSurface);
            egl.eglDestroyContext(eglDisplay, eglContext);
            return false;
        }
        else {
            return true;
        }

    }

    // Returns the info and index of the first back-facing camera, or null if there is none.
    private Pair<Camera.CameraInfo, Integer> getBackCamera() {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        int cn = Camera.getNumberOfCameras();
        for (int i = 0; i < cn; ++i) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return new Pair<>(ci, i);
            }
        }
        return null;
    }

    // magnification is a percentage, so 200 gives scale 2, and the translation keeps the scaled
    // image centred. With a height of 1000 and 200: dy = (1000 - 2000) / 2 = -500. With freeze the
    // axis is mirrored, with dy = 2000 - 500 = 1500, so y=0 maps to 1500 and y=1000 to -500, still
    // centred. Sizes use integer division.
    public void applyTransform(float angleRotation, boolean freeze, int magnification) {

        float sx = magnification * 1.0f / 100;
        float sy = sx;
        float dx = 0;
        float dy = 0;

        if (MagnifierHelper.orientation == 0) {
            if (freeze) {
                sy = sx * -1;
                dy = textureView.getHeight() * magnification / 100 + (textureView.getHeight() - textureView.getHeight() * magnification / 100) / 2;
            } else {
                dy = (textureView.getHeight() - textureView.getHeight() * magnification / 100) / 2;
                sy = sx;
            }
            dx = (textureView.getWidth() - textureView.getWidth() * magnification / 100) / 2;
        } else {
            if (freeze) {
                sx = sx * -1;
                dx = textureView.getWidth() * magnification / 100 + (textureView.getWidth() - textureView.getWidth() * magnification / 100) / 2;
            } else {
                dx = (textureView.getWidth() - textureView.getWidth() * magnification / 100) / 2;
            }
            dy = (textureView.getHeight()  - textureView.getHeight() * magnification / 100) / 2;
        }




        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);
        matrix.postTranslate(dx, dy);

        textureView.setTransform(matrix);



        textureView.setRotation(angleRotation);
        // With the fix flag the view gets an extra half turn: 90 becomes 270, and 270 becomes 450
        // % 360 = 90.
        if (CameraController.needsRotationFix) {
            textureView.setRotation((angleRotation + 180) % 360);
        } else {
            textureView.setRotation(angleRotation);
        }

    }

    // Lays out the single child at the preview's aspect ratio, filling the view and cropping the
    // overflow equally on both sides. Preview width and height are swapped, so a landscape camera
    // size is treated as portrait. Ratios are compared as integer percentages. Example: preview
    // 1280x720 gives w=720 and h=1280. A 1080x2340 view gives 216 > 177, which takes the else
    // branch: ww = 720 * 2340 / 1280 = 1316, l += (1080 - 1316) / 2 = -118.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w;
        int h;
        Camera.Size size;
        if ((changed || this.needsLayout) && getChildCount() > 0) {
            View child = getChildAt(0);
            int scrW = r - l;
            int scrH = b - t;
            if (this.camera.previewSize != null) {
                size = this.camera.previewSize;
                w = size.height;
                h = size.width;
            } else {
                w = scrW;
                h = scrH;
            }
            if ((h * 100) / w > (scrH * 100) / scrW) {
                int hh = (int) (h * ((double) scrW / w));
                if (hh < scrH) {
                    t += (scrH - hh) / 2;
                    Log.d("hantor", "hh<scrH : hh=" + hh + "  scrH=" + scrH + "  t=" + t);
                } else {
                    t += (scrH - hh) / 2;
                    Log.d("hantor", "hh>scrH : hh=" + hh + "  scrH=" + scrH + "  t=" + t);
                }
                scrH = hh;
                l = 0;
            } else {
                int ww = (int) (w * ((double) scrH / h));
                if (ww < scrW) {
                    l += (scrW - ww) / 2;
                    Log.d("hantor", "ww<scrW : ww=" + ww + "  scrW=" + scrW + "  l=" + l);
                } else {
                    l += (scrW - ww) / 2;
                    Log.d("hantor", "ww>scrW : ww=" + ww + "  scrW=" + scrW + "  l=" + l);
                }
                scrW = ww;
                t = 0;
            }

            child.layout(l, t, l + scrW, t + scrH);
            this.needsLayout = false;
        }
    }

    // Interrupts any earlier render thread without waiting for it, then starts a new one only if a
    // camera was set. Exceptions are dropped.
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            if (camera != null) {
                if (renderThread != null && renderThread.isAlive()) {
                    renderThread.interrupt();
                }
                renderThread = new Thread(this);
                this.surfaceTexture = surfaceTexture;
                // Negative sizes tell the render thread to update its viewport
                synchronized (this) {
                    previewWidth = -width;
                    previewHeight = -height;
                }
                renderThread.start();
            }
            needsLayout = true;
            // Together with needsLayout this makes the next layout pass re-centre the child.
            forceLayout();
        } catch (Exception e) {
        }
    }

    // Returning true lets the TextureView release its SurfaceTexture after this returns.
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (camera != null) {
            try {
                Log.d("hantor", "onSurfaceTextureDestroyed()");
                camera.stopPreview2();
            } catch (RuntimeException e) {
            }
        }

        if (renderThread != null && renderThread.isAlive()) {
            renderThread.interrupt();
            // The shared GL parts are released only once the thread has stopped drawing with them.
            try {
                renderThread.join();
            } catch (InterruptedException e) {
            }
        }

        GlFilter.releaseShared();
        return true;
    }

    // Acts only when the camera is open or detectFeatures(false) returns false. It stops the
    // preview and hands the new size to the render thread. Then it requests a layout and restarts
    // the preview with no preview callback.
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (CameraController.cameraOpen || !this.camera.detectFeatures(false)) {
            try {
                Log.d("hantor", "onSurfaceTextureSizeChanged()");
                this.camera.stopPreview2();
            } catch (Exception e) {
            }

            synchronized (this) {
                previewWidth = -width;
                previewHeight = -height;
            }
            needsLayout = true;
            requestLayout();
            try {
                camera.camera.setPreviewCallbackWithBuffer(null);
                camera.startPreview2();
            } catch (Exception e) {
                Log.e("hantor", "fail : restart preview after size change", e);
            }
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    // Tries EGL setup up to five times, 500 ms apart, and only then builds filters, binds the
    // camera to a new external texture and enters the draw loop. It tears down its GL objects when
    // interrupted.
    @Override
    public void run() {
        Log.d("hantor", "Start of CamTexture Thread");
        int waitingAttempt = 0;
        while (waitingAttempt < 5 && !initEgl(surfaceTexture)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // The surface went away while waiting: the thread ends.
                return;
            }
            waitingAttempt++;
        }
        // No attempt gave a GL context, so there is nothing to draw with.
        if (waitingAttempt == 5) {
            return;
        }



        // Filling the filters under the lock keeps a concurrent setSelectedFilter from seeing a
        // half-built set. The nested synchronized call is allowed because Java locks are
        // reentrant.
        synchronized (this) {
            filters.append(0, new FilterSlot0(context));
            filters.append(1, new FilterSlot1(context));
            filters.append(2, new FilterSlot2(context));
            filters.append(3, new FilterSlot3(context));
            filters.append(4, new FilterSlot4(context));
            filters.append(5, new FilterSlot5(context));
            filters.append(6, new FilterSlot6(context));
            filters.append(7, new FilterSlot7(context));
            filters.append(8, new FilterSlot8(context));



            setSelectedFilter(selectedFilterIndex);
        }

        // Camera frames in a SurfaceTexture can only be sampled through an external OES texture.
        textureId = TextureUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        previewTexture = new SurfaceTexture(textureId);

        try {
            // The preview is started here because the texture it targets exists only on this
            // thread. A failure is logged and the loop still runs.
            camera.camera.setPreviewTexture(previewTexture);
            camera.camera.startPreview();
        } catch (Exception e) {
            Log.e("hantor", "fail : start preview on the render thread", e);
        }

        while (!Thread.currentThread().isInterrupted()) {

            try {
                synchronized (this) {
                    // A resize to 1080x1920 arrives as -1080,-1920 and becomes a 1080x1920
                    // viewport. The signs are flipped back so this happens once per change.
                    if (previewWidth < 0 && previewHeight < 0) {
                        previewWidth = -previewWidth;
                        previewHeight = -previewHeight;
                        GLES20.glViewport(0, 0, previewWidth, previewHeight);
                    }
                }

                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                synchronized (this) {
                    // Latches the newest camera frame into textureId, which requires this thread's
                    // current context.
                    previewTexture.updateTexImage();
                }

                // Read into a local so a concurrent change of filter cannot slip between the null
                // check and draw.
                GlFilter filter = currentFilter;
                if (filter != null) {
                    filter.draw(textureId, previewWidth, previewHeight);
                }

                GLES20.glFlush();

                egl.eglSwapBuffers(eglDisplay, eglSurface);

                // About 30 frames per second.
                Thread.sleep(33);
            } catch (InterruptedException e) {
                // Catching the exception clears the interrupt flag, so it is set again to end the
                // loop.
                Thread.currentThread().interrupt();
            }
        }

        // Frees the camera texture and GL texture, then unbinds and destroys the surface and
        // context while they are still current.
        previewTexture.release();
        int[] textures = new int[]{textureId};
        GLES20.glDeleteTextures(1, textures, 0);
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(eglDisplay, eglSurface);
        egl.eglDestroyContext(eglDisplay, eglContext);

    }


    public void setCamera(CameraController camera) {
        this.camera = camera;
        requestLayout();
    }

    // Synchronized with the render thread. Before run() builds the filters, only the index is
    // stored and currentFilter stays null.
    public synchronized void setSelectedFilter(int i){
        selectedFilterIndex = i;
        currentFilter = filters.get(selectedFilterIndex);
        if (currentFilter != null) {
            currentFilter.prepare();
        }
    }


}
