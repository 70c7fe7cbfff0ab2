/*
 * Runs the live magnifier. Each onResume opens the back camera through a new CameraController,
 * sizes its preview to the screen and adds a fresh CameraTextureView; onPause removes that view
 * and releases the camera, so camera and preview are null while paused or when no camera opened.
 * The seek bar sets magnification, by hardware zoom where the camera has it and otherwise by
 * scaling the preview's transform. The buttons cycle nine colour filters, toggle the torch, freeze
 * the preview and open the picture viewer, and a tap on the preview asks for a focus pass, after
 * which continuous focus resumes.
 */
package com.talvonex.Magnifier;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.talvonex.Common.CameraController;

/**
 * The launcher: the live, magnified camera picture with its controls.
 */
public class MagnifierActivity extends Activity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, Camera.AutoFocusCallback, View.OnLayoutChangeListener {
    CameraController camera;
    CameraTextureView preview;
    FrameLayout previewArea;
    SeekBar zoomBar;
    View lightButton;
    /**
     * Kept across pause, so a resumed preview starts with the filter last chosen.
     */
    int filterIndex = 0;
    boolean lightOn = false;
    boolean frozen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magnifier);
        previewArea = findViewById(R.id.previewArea);
        zoomBar = findViewById(R.id.zoomBar);
        zoomBar.setOnSeekBarChangeListener(this);
        lightButton = findViewById(R.id.btnLight);
        lightButton.setOnClickListener(this);
        findViewById(R.id.btnFilter).setOnClickListener(this);
        findViewById(R.id.btnFreeze).setOnClickListener(this);
        findViewById(R.id.btnGallery).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = new CameraController(this);
        if (!camera.open(this, Camera.CameraInfo.CAMERA_FACING_BACK)) {
            // Left null so every camera action and onPause skip it; preview also stays null.
            camera = null;
            MagnifierHelper.showToast(this, getString(R.string.strNoCamera), Toast.LENGTH_LONG);
            lightButton.setVisibility(View.GONE);
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The preview size is chosen from the screen's pixel size and set before the preview view
        // takes the camera.
        Point size = camera.getBestPreviewSize(metrics.widthPixels, metrics.heightPixels);
        camera.setPreviewSize2(size.x, size.y);

        preview = new CameraTextureView(this);
        preview.setCamera(camera);
        preview.setSelectedFilter(filterIndex);
        preview.setOnClickListener(this);
        // This listener applies the slider's zoom once the new view has its size.
        preview.addOnLayoutChangeListener(this);
        previewArea.addView(preview);

        // Reset with each newly opened camera, so the first press of either button turns freeze or
        // light on.
        frozen = false;
        lightOn = false;
        // Read only after a successful open, so the static flag describes this camera.
        lightButton.setVisibility(CameraController.torchSupported ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (preview != null) {
            // A new view is added on every resume, so the old one has to go or previews would pile
            // up.
            previewArea.removeView(preview);
            preview = null;
        }
        if (camera != null) {
            // The camera is given up while paused and opened again in onResume.
            camera.releaseCurrentCamera();
            camera = null;
        }
    }

    void applyZoom(int progress) {
        if (camera == null) {
            return;
        }
        if (CameraController.hwZoomSupported) {
            // setZoom takes the progress as a percentage of the camera's zoom steps: 50 with a max
            // zoom of 30 selects step 15.
            camera.setZoom(progress);
        } else {
            // Software magnification in percent: progress 0 gives 100, progress 50 gives 250.
            preview.applyTransform(0, frozen, 100 + 3 * progress);
        }
    }

    /** The slider's magnification is applied once the new preview has its size, and again when that changes. */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            applyZoom(zoomBar.getProgress());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnGallery) {
            startActivity(new Intent(this, CozyImgViewer.class));
        } else if (id == R.id.btnFilter) {
            // Nine filters, 0 to 8; after 8 comes 0 again.
            filterIndex = (filterIndex + 1) % 9;
            if (preview != null) {
                preview.setSelectedFilter(filterIndex);
            }
        } else if (camera == null) {
            return;
        } else if (id == R.id.btnLight) {
            lightOn = !lightOn;
            camera.setFlashEnabled(lightOn);
        } else if (id == R.id.btnFreeze) {
            frozen = !frozen;
            if (frozen) {
                camera.stopPreview2();
            } else {
                camera.startPreview2();
            }
        } else if (v == preview) {
            // The focus result comes back through onAutoFocus on this activity.
            camera.autoFocusMode(true, this);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera cam) {
        // The callback can arrive after onPause has released the camera, hence the null check.
        if (camera != null) {
            camera.resumeContinuousFocus(this);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        applyZoom(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
