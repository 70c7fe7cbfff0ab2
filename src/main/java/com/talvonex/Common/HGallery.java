/*
 * A Gallery whose horizontal fling speed is clamped to at most 8000 in either direction before the
 * normal fling handling runs.
 */
package com.talvonex.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class HGallery extends Gallery {
	public HGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// For example, 12000 is passed on as 8000 and -9500 as -8000; vertical velocity is passed
		// through unchanged.
		if (velocityX > 8000) {
			velocityX = 8000;
		} else if (velocityX < -8000) {
			velocityX = -8000;
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
