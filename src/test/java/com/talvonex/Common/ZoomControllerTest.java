/*
 * Robolectric tests of ZoomController on a real ImageView fed with synthetic multi-touch events.
 * Setup lays out a 400x400 view and loads a 200x100 bitmap at 100 percent, with limits of 80 and
 * 1600. It routes zoom, double-tap and swipe notifications to a single handler that records each
 * message's what code. Tests then read the view's image matrix or the recorded codes. Every
 * gesture goes through touch, which stamps each event 20 ms after the last, and the helpers idle
 * the main looper so posted messages arrive before the assertions.
 */
package com.talvonex.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZoomControllerTest {
    ImageView view;
    ZoomController zoom;
    /**
     * Holds every what code the controller sends, in arrival order.
     */
    List<Integer> messages = new ArrayList<>();
    /**
     * Event clock in milliseconds; advancing it per event keeps gesture timing realistic for fling
     * and double-tap detection.
     */
    long time = 0;

    @Before
    public void showPicture() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ImageView(activity);
        activity.setContentView(view);
        view.layout(0, 0, 400, 400);
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        zoom = new ZoomController(activity, view);
        // Each listener gets its own code: 2 for zoom changes, 7 for double tap, and 101, 102,
        // 104, 103 for swipes right, left, down and up, the order the swipe test performs them.
        zoom.setZoomListener(handler, 2);
        zoom.setDoubleTapListener(handler, 7);
        zoom.setSwipeListener(handler, 101, 102, 104, 103);
        // At 100 percent the 200-wide picture fits the 400-wide view at scale 2, making it
        // 400x200.
        zoom.loadCentered(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), -2, 100, 80, 1600);
    }

    void touch(int action, float... xy) {
        // Arguments come as x, y pairs, one pair per pointer, with pointer ids 0, 1 and so on.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 20;
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    void pinch(float fromHalfSpan, float toHalfSpan) {
        touch(MotionEvent.ACTION_DOWN, 200 - fromHalfSpan, 200);
        // The pointer-index bits mark pointer 1 as the finger going down or up while pointer 0
        // stays put.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200 - fromHalfSpan, 200, 200 + fromHalfSpan, 200);
        for (int step = 1; step <= 10; step++) {
            // Ten moves spread or close two fingers about x=200 from one half-span to the other,
            // so the zoom ratio is to/from.
            float half = fromHalfSpan + (toHalfSpan - fromHalfSpan) * step / 10;
            touch(MotionEvent.ACTION_MOVE, 200 - half, 200, 200 + half, 200);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200 - toHalfSpan, 200, 200 + toHalfSpan, 200);
        touch(MotionEvent.ACTION_UP, 200 - toHalfSpan, 200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    float[] matrix() {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void loadFitsThePictureCentred() {
        float[] m = matrix();
        assertEquals(2f, m[Matrix.MSCALE_X], 0.001f);
        assertEquals(0f, m[Matrix.MTRANS_X], 0.001f);
        // Vertical centring gives (400 - 200) / 2 = 100.
        assertEquals(100f, m[Matrix.MTRANS_Y], 0.001f);
        zoom.loadCentered(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), -2, 200, 80, 1600);
        assertEquals(4f, matrix()[Matrix.MSCALE_X], 0.001f);
        // At 200 percent the picture is 800 wide, so centring shifts it left by (800 - 400) / 2 =
        // 200.
        assertEquals(-200f, matrix()[Matrix.MTRANS_X], 0.001f);
    }

    @Test
    public void pinchZoomsWithinTheLimitsAndReports() {
        pinch(100, 150);
        // A 100-to-150 pinch is a 1.5 span ratio, so zoom lands above 110 and no higher than 150.
        assertTrue(zoom.getZoomPercent() > 110 && zoom.getZoomPercent() <= 150);
        assertTrue(messages.contains(2));
        // Ten pinches of 1.9 each would compound far beyond 16x, so the result must sit exactly at
        // the 1600 limit; ten reverse pinches likewise pin it at 80.
        for (int i = 0; i < 10; i++) pinch(100, 190);
        assertEquals(1600, zoom.getZoomPercent());
        for (int i = 0; i < 10; i++) pinch(190, 100);
        assertEquals(80, zoom.getZoomPercent());
    }

    @Test
    public void oneFingerPansOnlyAZoomedPicture() {
        float before = matrix()[Matrix.MTRANS_X];
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 150, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        // At fit size, a one-finger drag leaves the translation unchanged.
        assertEquals(before, matrix()[Matrix.MTRANS_X], 0.001f);
        touch(MotionEvent.ACTION_UP, 100, 200);

        pinch(100, 150);
        before = matrix()[Matrix.MTRANS_X];
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 190, 200);
        touch(MotionEvent.ACTION_MOVE, 150, 200);
        // Once zoomed, the full 50-pixel travel from the down point at 200 to 150 shifts the
        // picture left by 50.
        assertEquals(before - 50, matrix()[Matrix.MTRANS_X], 0.5f);
    }

    void swipe(float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 200 + dx / 2, 200 + dy / 2);
        touch(MotionEvent.ACTION_UP, 200 + dx, 200 + dy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flingsAreSwipesByDirectionUnlessZoomedIn() {
        swipe(150, 0);
        swipe(-150, 0);
        swipe(0, 150);
        swipe(0, -150);
        // Each direction reaches the handler as its own code, in swipe order.
        assertEquals(List.of(101, 102, 104, 103), messages);
        pinch(100, 150);
        messages.clear();
        swipe(150, 0);
        // When zoomed in, the same horizontal drag pans instead of reporting a swipe.
        assertFalse(messages.contains(101));
    }

    @Test
    public void doubleTapIsReported() {
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_UP, 200, 200);
        // The extra 100 ms keeps the second tap after the first but still inside the double-tap
        // window.
        time += 100;
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_UP, 200, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.contains(7));
    }

    @Test
    public void clearEmptiesThePaneAndClearSafelyDropsTheHandlers() {
        zoom.clear();
        assertNull(view.getDrawable());
        zoom.loadCentered(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), -2, 100, 80, 1600);
        // clearSafely also drops the listeners, so a later swipe sends nothing.
        zoom.clearSafely();
        assertNull(view.getDrawable());
        swipe(150, 0);
        assertTrue(messages.isEmpty());
    }
}
