/*
 * An ImageView that shows a bitmap and, when asked, fades it in from fully transparent to opaque
 * over 300 milliseconds.
 */
package com.talvonex.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * A cell of the viewer's thumbnail strip.
 */
public class BitmapImageView extends ImageView {
    public BitmapImageView(Context context) {
        super(context);
    }

    public void setBitmapWithFade(Bitmap bitmap, boolean fade) {
        setImageBitmap(bitmap);
        // Without fade the bitmap just appears; the animation only changes how it is drawn.
        if (fade) {
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(300);
            startAnimation(fadeIn);
        }
    }
}
