/*
 * Renders the launched app's screen to a PNG for a person to look at; it asserts nothing and fails
 * only if a step throws. The launcher is looked up through the package manager, so it follows the
 * manifest, and the cast below needs it to be MagnifierActivity.
 */
package com.talvonex.Magnifier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, as the README runs it: the device's stand-ins, then the
 * manifest's launcher activity built and resumed, its surface handed over, and a PNG of the screen
 * written under target/.
 */
@RunWith(EglStandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagnifierStart {
    @Test
    public void start() throws Exception {
        // Runs before the activity is built, since its setup opens camera 0 and draws through EGL.
        DeviceStandIn.addBackCamera();
        DeviceStandIn.loadEgl();

        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        // Throws ClassCastException if the manifest's launcher is some other activity.
        MagnifierActivity activity = (MagnifierActivity) controller.get();
        if (activity.preview != null) {
            DeviceStandIn.showSurface(activity.preview);
        }
        // Gives the render thread time to draw, then runs what is queued on the main looper before
        // the screen is drawn.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        Bitmap window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(window));
        // The display puts the window over black, which shows where the camera's TextureView
        // leaves the window clear.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLACK);
        new Canvas(screen).drawBitmap(window, 0, 0, null);
        // The path is relative to the working directory, so target/ must already exist there, or
        // FileOutputStream throws.
        File out = new File("target/magnifier-screen.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out);
        // Takes the activity down, which releases the camera.
        controller.pause().stop().destroy();
    }
}
