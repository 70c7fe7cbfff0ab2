/*
 * Checks CameraController against Robolectric's shadow camera. Each test opens the back camera,
 * then edits its parameters and applies them, rerunning detectFeatures so the controller's static
 * feature flags follow. Assertions read the values back from the camera's parameters or its shadow
 * and cover preview and picture sizes, starting and stopping the preview, zoom, exposure, torch,
 * focus, white balance, scene, shutter sound and release.
 */
package com.talvonex.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;

import com.talvonex.Magnifier.DeviceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    CameraController controller;

    @Before
    public void openBackCamera() {
        // Once a back camera is added, open must succeed for it, and every test starts from that
        // open camera.
        DeviceStandIn.addBackCamera();
        // Built with a null context; open receives a real activity set up by Robolectric.
        controller = new CameraController(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(controller.open(activity, Camera.CameraInfo.CAMERA_FACING_BACK));
    }

    Camera.Parameters parameters() {
        // Camera.getParameters returns a new object each time, so edits take effect only through
        // apply.
        return controller.camera.getParameters();
    }

    void apply(Camera.Parameters parameters) {
        controller.camera.setParameters(parameters);
        // detectFeatures(false) recomputes the feature flags from the new parameters.
        controller.detectFeatures(false);
    }

    ShadowCamera shadow() {
        return shadowOf(controller.camera);
    }

    @Test
    public void previewAndPictureSizesFollowTheScreenAspect() {
        Camera.Parameters parameters = parameters();
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        apply(parameters);
        // Sorted largest first.
        assertEquals(1920, controller.getSortedPreviewSizes().get(0).width);
        // The screen is passed in portrait, 1080 by 1920, and matched to the landscape 1920 by
        // 1080 preview of the same shape.
        assertEquals(new Point(1920, 1080), controller.getBestPreviewSize(1080, 1920));
        assertEquals(new Point(640, 480), controller.getBestPreviewSize(480, 640));
        // No size near 2400x1080: the largest is taken.
        assertEquals(new Point(1920, 1080), controller.getBestPreviewSize(1080, 2400));

        assertTrue(controller.setPreviewSize2(1280, 720));
        assertEquals(720, controller.previewSize.height);
        // No 16:9 picture size: the largest within the limit.
        assertEquals(800, controller.getBestPictureSize(1000000).width);
        controller.setPreviewSize2(640, 480);
        assertEquals(640, controller.getBestPictureSize(400000).width);
        // A limit of 100 admits no size at all, so the result is null.
        assertNull(controller.getBestPictureSize(100));
        assertTrue(controller.setPictureSize2(320, 240));
        assertEquals(320, controller.pictureSize.width);
    }

    @Test
    public void previewStartsStopsAndTakesItsCallbackBuffer() {
        assertTrue(controller.setPreviewFormat(ImageFormat.NV21));
        assertEquals(ImageFormat.NV21, parameters().getPreviewFormat());
        controller.setPreviewSize2(640, 480);
        controller.setupPreviewCallback();
        // NV21 uses 12 bits per pixel, so 640 by 480 needs 460800 bytes; setupPreviewCallback also
        // leaves the preview running.
        assertEquals(640 * 480 * 3 / 2, shadow().getAddedCallbackBuffers().get(0).length);
        assertTrue(shadow().isPreviewing());
        assertTrue(controller.stopPreview2());
        assertFalse(shadow().isPreviewing());
        assertTrue(controller.startPreview2());
        assertTrue(shadow().isPreviewing());
    }

    @Test
    public void zoomIsHardwareOnlyWhereSupported() {
        // Before zoom support is declared, setZoom changes nothing and getZoomRatio answers -1.
        controller.setZoom(50);
        assertEquals(0, parameters().getZoom());
        assertEquals(-1, controller.getZoomRatio(50));

        Camera.Parameters parameters = parameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        StringBuilder ratios = new StringBuilder("100");
        // Ratios 100, 110 up to 400, one for each zoom step 0 to 30.
        for (int i = 1; i <= 30; i++) ratios.append(',').append(100 + 10 * i);
        parameters.set("zoom-ratios", ratios.toString());
        apply(parameters);
        assertTrue(CameraController.hwZoomSupported);
        assertEquals(30, controller.getMaxZoom());
        controller.setZoom(50);
        // Progress 50 is half of max zoom 30, step 15, whose ratio is 100 plus 10 times 15, so
        // 250.
        assertEquals(15, parameters().getZoom());
        assertEquals(250, controller.getZoomRatio(50));
        // Passing true turns hardware zoom off even though the camera supports it.
        controller.detectFeatures(true);
        assertFalse(CameraController.hwZoomSupported);
    }

    @Test
    public void exposureMapsProgressOntoTheCompensationRange() throws Exception {
        Camera.Parameters parameters = parameters();
        parameters.set("max-exposure-compensation", "12");
        parameters.set("min-exposure-compensation", "-12");
        apply(parameters);
        assertTrue(CameraController.exposureSupported);
        controller.setExposure(25);
        // Progress 25 over a -12 to 12 range: -12 plus 24 times 0.25 gives -6; progress 100 gives
        // 12.
        assertEquals(-6, parameters().getExposureCompensation());
        controller.setExposure(100);
        assertEquals(12, parameters().getExposureCompensation());

        // There luma-adaptation follows in steps of three: from 0 (step 4) up to 12, then down.
        ShadowBuild.setManufacturer("PANTECH");
        controller.setExposure(100);
        awaitLuma("7");
        controller.setExposure(0);
        awaitLuma("0");
    }

    void awaitLuma(String step) throws InterruptedException {
        // The value changes after setExposure has returned, so it is polled up to 100 times at 20
        // ms, about two seconds, before the final assert.
        for (int i = 0; i < 100 && !step.equals(parameters().get("luma-adaptation")); i++) Thread.sleep(20);
        assertEquals(step, parameters().get("luma-adaptation"));
    }

    @Test
    public void torchOnlyWhereTheCameraHasOne() {
        // No flash modes are declared yet, so the flag starts false and enabling the torch changes
        // nothing.
        assertFalse(CameraController.torchSupported);
        controller.setFlashEnabled(true);
        assertFalse("torch".equals(parameters().getFlashMode()));
        Camera.Parameters parameters = parameters();
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        apply(parameters);
        controller.setFlashEnabled(true);
        assertEquals("torch", parameters().getFlashMode());
        controller.setFlashEnabled(false);
        assertEquals("off", parameters().getFlashMode());
    }

    @Test
    public void focusModesPreferContinuousAndMacroOnRequest() {
        // With no focus modes declared the controller stays in auto, and neither autofocus nor
        // resuming continuous focus changes the mode.
        assertEquals("auto", controller.focusMode);
        controller.autoFocusMode(true, null);
        assertEquals("auto", parameters().getFocusMode());
        assertFalse(controller.resumeContinuousFocus(null));

        Camera.Parameters parameters = parameters();
        shadowOf(parameters).setSupportedFocusModes("auto", "macro", "continuous-picture");
        apply(parameters);
        assertTrue(controller.isContinuousFocus());
        // With macro supported, a focus request switches to macro and starts autofocus;
        // resumeContinuousFocus then returns to continuous-picture.
        controller.autoFocusMode(true, null);
        assertTrue(shadow().hasRequestedAutoFocus());
        assertEquals("macro", parameters().getFocusMode());
        assertTrue(controller.resumeContinuousFocus(null));
        assertEquals("continuous-picture", parameters().getFocusMode());

        // A null list yields null; otherwise the first preference found in the list wins, here b
        // since x is absent.
        assertNull(CameraController.chooseSupportedValue(null, "auto"));
        assertEquals("b", CameraController.chooseSupportedValue(Arrays.asList("a", "b", "c"), "x", "b", "c"));
    }

    @Test
    public void whiteBalanceSceneAndShutterSound() {
        controller.setWhiteBalanceAuto();
        // With no white balance values listed, nothing is set.
        assertNull(parameters().getWhiteBalance());
        Camera.Parameters parameters = parameters();
        parameters.set("whitebalance-values", "fluorescent,cloudy-daylight");
        apply(parameters);
        controller.setWhiteBalanceAuto();
        // Auto is not listed, and of the two listed values cloudy-daylight is chosen.
        assertEquals("cloudy-daylight", parameters().getWhiteBalance());

        // A null scene mode is applied as auto.
        assertTrue(controller.setSceneMode2(null));
        assertEquals("auto", parameters().getSceneMode());
        controller.setSceneMode2("night");
        assertEquals("night", parameters().getSceneMode());

        assertTrue(controller.setShutterSoundEnabled(false));
        assertFalse(shadow().isShutterSoundEnabled());
    }

    @Test
    public void releaseClosesTheCamera() {
        assertTrue(CameraController.cameraOpen);
        // Open also set the display orientation to 90 degrees.
        assertEquals(90, shadow().getDisplayOrientation());
        assertEquals(0, controller.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT));
        controller.releaseCurrentCamera();
        assertTrue(shadow().isReleased());
        // The static cameraOpen flag follows the release.
        assertFalse(CameraController.cameraOpen);
    }
}
