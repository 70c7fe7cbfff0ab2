/*
 * Tests MagnifierActivity's preview, zoom, filters, torch, freeze, focus, gallery and pause
 * handling under Robolectric, with GL run through EglStandInRunner. Each test gets a fresh
 * activity from launch, and close takes it down again. Tests that draw first call showPreview,
 * which hands over the surface and waits for the camera to preview. Tests that need a torch, focus
 * modes or hardware zoom first call cameraSupports, which widens the open camera's parameters and
 * has the controller detect features again.
 */
package com.talvonex.Magnifier;

import static com.talvonex.Magnifier.CozyImgViewerTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.talvonex.Common.CameraController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.khronos.egl.EGL10;

import gl.render.filter.FilterSlot0;
import gl.render.filter.GlFilter;

@RunWith(EglStandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagnifierActivityTest {
    ActivityController<MagnifierActivity> controller;
    MagnifierActivity activity;

    @Before
    public void launch() {
        // Both run before setup, which takes the activity through create, start and resume, where
        // it opens camera 0 and needs the EGL natives.
        DeviceStandIn.addBackCamera();
        DeviceStandIn.loadEgl();
        controller = Robolectric.buildActivity(MagnifierActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Pausing releases the camera, as pauseReleasesTheCameraAndResumeOpensItAgain checks, so
        // the next test can open camera 0 again.
        controller.pause().stop().destroy();
    }

    ShadowCamera camera() {
        // Reads activity.camera.camera on every call, so after a resume it follows the newly
        // opened Camera, not the released one.
        return shadowOf(activity.camera.camera);
    }

    void showPreview() throws Exception {
        DeviceStandIn.showSurface(activity.preview);
        // The preview need not be running when showSurface returns, so this polls with
        // CozyImgViewerTest.waitUntil instead of asserting at once.
        waitUntil(() -> camera().isPreviewing());
    }

    /** Gives the open camera more parameters, as a device's would have, and detects them again. */
    void cameraSupports(String[] flashModes, String... focusModes) {
        Camera.Parameters parameters = activity.camera.camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(flashModes);
        shadowOf(parameters).setSupportedFocusModes(focusModes);
        parameters.set("zoom-supported", "true");
        // With max-zoom 30, the hardware zoom test expects zoom 15 at bar progress 50.
        parameters.set("max-zoom", "30");
        activity.camera.camera.setParameters(parameters);
        activity.camera.detectFeatures(false);
    }

    @Test
    public void livePreviewRendersTheBackCameraThroughEgl() throws Exception {
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, camera().getDisplayOrientation());
        // 320 by 470 is Robolectric's default screen size, and the chosen previewSize must be the
        // best size for it.
        android.graphics.Point best = activity.camera.getBestPreviewSize(320, 470);
        assertEquals(best.x, activity.camera.previewSize.width);
        assertEquals(best.y, activity.camera.previewSize.height);
        assertEquals(activity.previewArea, activity.preview.getParent());
        assertFalse(camera().isPreviewing());

        showPreview();
        // Once the surface arrives, the view holds an EGL surface, draws with FilterSlot0 and
        // keeps a live render thread.
        assertNotEquals(EGL10.EGL_NO_SURFACE, ReflectionHelpers.getField(activity.preview, "eglSurface"));
        assertTrue(ReflectionHelpers.getField(activity.preview, "currentFilter") instanceof FilterSlot0);
        Thread renderThread = ReflectionHelpers.getField(activity.preview, "renderThread");
        assertTrue(renderThread.isAlive());
    }

    @Test
    public void previewFillsTheScreenKeepingTheCameraAspect() throws Exception {
        activity.preview.layout(0, 0, 320, 470);
        // needsLayout is set by hand so that the second layout, at unchanged bounds, lays the
        // child out again.
        ReflectionHelpers.setField(activity.preview, "needsLayout", true);
        activity.preview.layout(0, 0, 320, 470);
        View child = activity.preview.getChildAt(0);
        Camera.Size size = activity.camera.previewSize;
        // The preview is turned a quarter, so its height lies across the screen.
        assertEquals(470, child.getHeight(), 1);
        // For a 640 by 480 preview the child is 470*480/640, about 352 wide, so it overhangs 320
        // and sits at left (320-352)/2 = -16.
        assertEquals(470 * size.height / size.width, child.getWidth(), 1);
        assertEquals((320 - child.getWidth()) / 2, child.getLeft(), 1);
    }

    @Test
    public void magnificationIsDigitalWithoutHardwareZoom() {
        activity.zoomBar.setProgress(50);
        // Pausing and resuming rebuilds the preview, and idling the main looper runs the layout
        // posted meanwhile, so the zoom must survive both.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        TextureView view = (TextureView) activity.preview.getChildAt(0);
        float[] values = new float[9];
        view.getTransform(null).getValues(values);
        // Without a cameraSupports call the camera has no zoom, so the magnification must come
        // from the TextureView's transform.
        assertEquals(2.5f, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(2.5f, values[Matrix.MSCALE_Y], 0.001f);
        // Magnified about the centre of the preview as laid out after coming back.
        assertEquals(-0.75f * view.getWidth(), values[Matrix.MTRANS_X], 1);
        assertEquals(-0.75f * view.getHeight(), values[Matrix.MTRANS_Y], 1);
    }

    @Test
    public void magnificationUsesHardwareZoomWhereTheCameraHasIt() {
        cameraSupports(new String[]{"off"}, "auto");
        assertTrue(CameraController.hwZoomSupported);
        activity.zoomBar.setProgress(50);
        assertEquals(15, activity.camera.camera.getParameters().getZoom());
        Matrix transform = ((TextureView) activity.preview.getChildAt(0)).getTransform(null);
        // With hardware zoom the view's transform stays identity, so the picture is not magnified
        // twice.
        assertTrue(transform.isIdentity());
    }

    @Test
    public void filterButtonCyclesTheNineSlots() throws Exception {
        showPreview();
        for (int i = 1; i <= 9; i++) {
            activity.findViewById(R.id.btnFilter).performClick();
            GlFilter filter = ReflectionHelpers.getField(activity.preview, "currentFilter");
            // i % 9 gives FilterSlot1 to FilterSlot8 for the first eight clicks and FilterSlot0 on
            // the ninth, so the cycle wraps to where it began.
            assertEquals("FilterSlot" + (i % 9), filter.getClass().getSimpleName());
        }
    }

    @Test
    public void aFrameInProgressKeepsItsQuadWhenTheSharedPartsAreReleased() {
        GlFilter filter = new FilterSlot0(activity);
        filter.draw(1, 320, 470);
        // As onSurfaceTextureDestroyed does while the render thread is still drawing.
        GlFilter.releaseShared();
        // There is no assertion: the test passes as long as this second draw, after releaseShared,
        // doesn't throw.
        filter.draw(1, 320, 470);
    }

    @Test
    public void lightTurnsTheTorchOnAndOffWhereThereIsOne() {
        assertEquals(View.GONE, activity.lightButton.getVisibility());
        cameraSupports(new String[]{"off", "torch"}, "auto");
        activity.lightButton.performClick();
        assertEquals("torch", activity.camera.camera.getParameters().getFlashMode());
        activity.lightButton.performClick();
        assertEquals("off", activity.camera.camera.getParameters().getFlashMode());

        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.lightButton.getVisibility());
    }

    @Test
    public void freezeHoldsThePictureAndResumes() throws Exception {
        showPreview();
        activity.findViewById(R.id.btnFreeze).performClick();
        assertFalse(camera().isPreviewing());
        activity.findViewById(R.id.btnFreeze).performClick();
        assertTrue(camera().isPreviewing());
    }

    @Test
    public void tapFocusesInMacroThenReturnsToContinuousFocus() {
        cameraSupports(new String[]{"off"}, "continuous-picture", "macro", "auto");
        activity.preview.performClick();
        assertTrue(camera().hasRequestedAutoFocus());
        assertEquals("macro", activity.camera.camera.getParameters().getFocusMode());
        // Reports a successful autofocus, after which the controller puts continuous-picture back.
        camera().invokeAutoFocusCallback(true, activity.camera.camera);
        assertEquals("continuous-picture", activity.camera.camera.getParameters().getFocusMode());
    }

    @Test
    public void galleryOpensTheViewer() {
        activity.findViewById(R.id.btnGallery).performClick();
        assertEquals(CozyImgViewer.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() throws Exception {
        showPreview();
        Camera first = activity.camera.camera;
        Thread renderThread = ReflectionHelpers.getField(activity.preview, "renderThread");
        controller.pause();
        // Pause must release the Camera, clear the static cameraOpen flag, empty previewArea and
        // let the render thread end; join waits up to two seconds for that.
        assertTrue(shadowOf(first).isReleased());
        assertFalse(CameraController.cameraOpen);
        assertEquals(0, activity.previewArea.getChildCount());
        renderThread.join(2000);
        assertFalse(renderThread.isAlive());

        controller.resume();
        assertTrue(CameraController.cameraOpen);
        assertNotNull(activity.preview);
        // Resume opens a new Camera object and puts a new preview back into previewArea.
        assertNotEquals(first, activity.camera.camera);
        assertEquals(1, activity.previewArea.getChildCount());
    }
}
