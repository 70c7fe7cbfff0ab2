/*
 * Keeps one Matrix in step with a zoom percentage and applies it to an ImageView in MATRIX scale
 * mode. Every touch goes through onTouch to a pinch detector and then a gesture detector. A pinch
 * scales the matrix about the fingers and updates zoomPercent, a scroll pans it only while zoomed
 * past the fit, and double taps and flings are posted as empty messages to optional handlers.
 * loadCentered sets the bitmap and the limits, and center rebuilds the matrix from scratch each
 * time the view changes size, which drops any pan.
 */
package com.talvonex.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows a bitmap in an ImageView at a zoom in percent, where 100 fits the whole picture to the
 * view. Pinch zooms within the given limits, one finger pans, a double tap and a fling over a
 * picture that isn't zoomed in are reported to the registered handlers.
 */
public class ZoomController implements View.OnTouchListener, View.OnLayoutChangeListener {
    ImageView imageView;
    Bitmap bitmap;
    Matrix matrix = new Matrix();
    /**
     * A float, so repeated pinch factors add up without rounding; 100 means the bitmap exactly
     * fits the view, and the matrix always carries this scale relative to the fit.
     */
    float zoomPercent = 100;
    int minPercent = 80;
    int maxPercent = 1600;

    /**
     * All handlers are optional: send skips a null one, and each int is the message code posted.
     */
    Handler zoomHandler;
    int zoomWhat;
    Handler doubleTapHandler;
    int doubleTapWhat;
    Handler swipeHandler;
    int swipeRight;
    int swipeLeft;
    int swipeDown;
    int swipeUp;

    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;

    public ZoomController(Context context, ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what lets the detector report the scroll, fling and
                // double tap that follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Pans only when zoomed in past the fit and not mid-pinch; the distances are
                // previous minus current position, so they are negated to move the picture with
                // the finger.
                if (zoomPercent > 100 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    ZoomController.this.imageView.setImageMatrix(matrix);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                send(doubleTapHandler, doubleTapWhat);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling while zoomed in or pinching posts nothing.
                if (zoomPercent > 100 || scaleDetector.isInProgress()) {
                    return false;
                }
                // The larger speed picks the axis: velocityX 1200 with velocityY -300 posts
                // swipeRight, while velocityX -100 with velocityY 900 posts swipeDown.
                if (Math.abs(velocityX) >= Math.abs(velocityY)) {
                    send(swipeHandler, velocityX > 0 ? swipeRight : swipeLeft);
                } else {
                    send(swipeHandler, velocityY > 0 ? swipeDown : swipeUp);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped first, so the matrix gets only the ratio actually applied: at 1500 with
                // scale factor 1.2 the target is 1600 and the factor about 1.067, so the matrix
                // never passes maxPercent.
                float target = Math.max(minPercent, Math.min(maxPercent, zoomPercent * detector.getScaleFactor()));
                float factor = target / zoomPercent;
                zoomPercent = target;
                // Scaling about the focus point keeps the spot between the fingers still on
                // screen.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                ZoomController.this.imageView.setImageMatrix(matrix);
                send(zoomHandler, zoomWhat);
                return true;
            }
        });
    }

    void send(Handler handler, int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * Shows bmp centred at zoomPercent. The second argument is the caller's -2 and has no use
     * here.
     */
    public void loadCentered(Bitmap bmp, int unused, int zoomPercent, int minPercent, int maxPercent) {
        this.bitmap = bmp;
        // Stored before center so the new matrix uses this zoom and not the last pinch.
        this.zoomPercent = zoomPercent;
        this.minPercent = minPercent;
        this.maxPercent = maxPercent;
        imageView.setImageBitmap(bmp);
        center();
    }

    void center() {
        // With no bitmap there is nothing to fit, and a zero size would divide by zero.
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        // Example: view 1080 by 1920 and bitmap 4000 by 3000 give fit 0.27; at 200 percent the
        // scale is 0.54, drawing 2160 by 1620, moved by -540 and 150 to centre it. Before layout
        // the view is 0 by 0, so the scale is 0 until onLayoutChange centres again.
        float fit = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        float scale = fit * zoomPercent / 100;
        // setScale replaces the whole matrix, so any earlier pan is lost.
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
        imageView.setImageMatrix(matrix);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in size re-centres; a move that keeps the size keeps the current pan.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            center();
        }
    }

    public int getZoomPercent() {
        // Rounded for callers: 149.6 reports 150.
        return Math.round(zoomPercent);
    }

    public void setZoomListener(Handler handler, int what) {
        zoomHandler = handler;
        zoomWhat = what;
    }

    public void setDoubleTapListener(Handler handler, int what) {
        doubleTapHandler = handler;
        doubleTapWhat = what;
    }

    public void setSwipeListener(Handler handler, int right, int left, int down, int up) {
        swipeHandler = handler;
        swipeRight = right;
        swipeLeft = left;
        swipeDown = down;
        swipeUp = up;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector sees each event first, so isInProgress is current when the gesture
        // callbacks check it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Consuming every event keeps the ImageView from handling these touches itself.
        return true;
    }

    public void clear() {
        // With bitmap null, later size changes make center return at once.
        bitmap = null;
        imageView.setImageDrawable(null);
    }

    public void clearSafely() {
        try {
            clear();
            imageView.setOnTouchListener(null);
            imageView.removeOnLayoutChangeListener(this);
        } catch (Throwable e) {
        }
        // Done outside the try, so the handlers are dropped even if detaching the listeners
        // throws.
        zoomHandler = null;
        doubleTapHandler = null;
        swipeHandler = null;
    }
}
