package com.talvonex.Magnifier;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's part under Robolectric, for the start and the tests: one back camera
 * and the SurfaceTexture that the display hands to a shown TextureView, which Robolectric's
 * TextureView never does. With EglStandInRunner, also the
 * device's EGL.
 */
public final class DeviceStandIn {
    private DeviceStandIn() {
    }

    public static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Fixed values; on a device the sensor orientation and shutter-sound policy come from the
        // hardware.
        info.orientation = 90;
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * The device's EGL: the stand-in library, loaded inside the sandbox (see EglStandInRunner).
     */
    public static void loadEgl() {
        System.loadLibrary("eglstandin");
    }

    /**
     * What the display does once the view is shown: gives its TextureView a surface and tells the
     * listener, the CameraTextureView itself.
     */
    public static SurfaceTexture showSurface(CameraTextureView view) {
        TextureView textureView = (TextureView) view.getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surface);
        view.onSurfaceTextureAvailable(surface, textureView.getWidth(), textureView.getHeight());
        return surface;
    }
}
