/*
 * Wraps one android.hardware.Camera and every write of its Camera.Parameters. open picks a camera
 * by facing, opens it, sets the display orientation, installs an error callback, and calls
 * detectFeatures, which fills the static support flags and the focusMode field. The zoom,
 * exposure, flash and focus setters consult those flags, then each fetch fresh parameters with
 * getParameters, change one setting and write them back through applyParameters, which serializes
 * writes on paramLock. The size helpers choose from supported sizes sorted largest area first.
 * getBestPictureSize and setupPreviewCallback read the previewSize field, so setPreviewSize2 must
 * have succeeded before either is called.
 */
package com.talvonex.Common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraController
{
    /**
     * Set by open when Camera.open returned a camera and cleared by releaseCamera, whichever
     * camera that call received; static, so it is shared by every instance.
     */
    public static boolean cameraOpen = false;

    /**
     * Index chosen by findCameraId in open and passed to Camera.open and
     * setCameraDisplayOrientation.
     */
    public int cameraId;

    /**
     * Follows the facing that open was asked for, even when findCameraId found no camera with that
     * facing and fell back to index 0.
     */
    public static boolean frontFacing = false;			//전면카메라 촬영여부

    /**
     * Filled by detectFeatures; autoFocusMode uses macro focus only while this is true.
     */
    public static boolean macroSupported = false;

    /**
     * While false, setZoom does nothing and getZoomRatio returns -1.
     */
    public static boolean hwZoomSupported = false;

    /**
     * Filled by detectFeatures from hasExposureCompensation.
     */
    public static boolean exposureSupported = false;

    /**
     * setFlashEnabled returns without touching the camera while this is false.
     */
    public static boolean torchSupported = false;

    /**
     * Mode picked by findFocusMode, or null when the camera offers none of the listed modes;
     * resumeContinuousFocus restores it after an autofocus run.
     */
    public String focusMode = null;

    /**
     * Holds the size the camera reports after setPreviewSize2, which can differ from the size
     * requested; getBestPictureSize and setupPreviewCallback dereference it.
     */
    public Camera.Size previewSize;

    /**
     * Read back from the camera after setPictureSize2, like previewSize.
     */
    public Camera.Size pictureSize;

    /**
     * Only ever set to true here: by the constructor for one device, or by
     * setCameraDisplayOrientation when the sensor orientation is 270.
     */
    public static boolean needsRotationFix = false;

    /**
     * Null until open succeeds; most methods return early while it is null.
     */
    public Camera camera;

    /**
     * Last parameters fetched by hasExposureCompensation or setExposure; setExposure's stepping
     * thread keeps its own reference to them.
     */
    Camera.Parameters cameraParams;

    Bitmap frameBitmap;

    /**
     * Allocated on the first setupPreviewCallback call and reused by later calls.
     */
    byte[] previewBuffer;

    public Object stateLock = new Object();


    /**
     * Held around every setParameters call in applyParameters, so writes from the exposure
     * stepping thread cannot interleave with writes from the caller's thread.
     */
    public Object paramLock = new Object();

    /**
     * Held for the whole of setFlashEnabled so that turning the torch on and off cannot overlap.
     */
    public Object flashLock = new Object();

    /**
     * Exposure compensation range last read from the camera, in the camera's own index units.
     */
    int maxExposure;

    int minExposure;

    /**
     * Index computed by setExposure from the progress value.
     */
    int targetExposure;

    /**
     * Target index last applied on devices that use stepwise luma-adaptation; starts at 0, and the
     * next stepping run begins from it.
     */
    int currentExposure = 0;

    /**
     * Returns the first desired value, in argument order, that supportedValues contains, or null
     * when the collection is null or nothing matches. For example, supported {auto, macro} and
     * desired (continuous-picture, auto) give auto.
     */
    public static String chooseSupportedValue(Collection<String> supportedValues, String ... desiredValues)
    {
        String settableValue = null;

        Log.i("CozyMag", "Supported values: " + supportedValues);

        if (supportedValues != null)
        {
            for (String desiredValue : desiredValues)
            {
                if (supportedValues.contains(desiredValue))
                {
                    settableValue = desiredValue;

                    break;
                }
            }
        }

        Log.i("CozyMag", "Settable value: " + settableValue);

        return settableValue;
    }

    /**
     * 최적의 Preview Size를 구한다.
     * @param widthLimit	화면(View)의 가로 크기
     * @param heightLimit	화면(View)의 세로 크기
     */
    public Point getBestPreviewSize(int widthLimit, int heightLimit)
    {
        // Returns null without a camera; callers get the view limits unchanged only when the size
        // list itself is unavailable.
        if (camera == null)
            return null;

        Point bestPreviewSize = new Point();

        List<Camera.Size> sizeList = getSortedPreviewSizes();

        // Null covers both a parameter read failure and an empty supported list; the requested
        // limits are then used as the preview size.
        if (sizeList == null)
        {
            bestPreviewSize.x = widthLimit;
            bestPreviewSize.y = heightLimit;

            return bestPreviewSize;
        }

        // rhs minus lhs orders sizes by descending pixel area, so the loop below meets the largest
        // sizes first.
        Collections.sort(sizeList, new Comparator<Camera.Size>()
        {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs)
            {
                return rhs.width * rhs.height - lhs.width * lhs.height;
            }
        });

        // Return resolution closest to the requested resolution.
        Camera.Size requestedSize = null;

        // Makes widthLimit the longer side, so 1080x1920 becomes 1920x1080 and the aspect
        // comparison works the same in portrait and landscape.
        if (widthLimit < heightLimit)
        {
            int swap = widthLimit;
            widthLimit = heightLimit;
            heightLimit = swap;
        }

        for (Camera.Size cameraSize : sizeList)
        {
            // The first size seen is the largest, and it is returned if no later size matches the
            // aspect ratio.
            if (requestedSize == null)
                requestedSize = cameraSize;

            // Because the list is descending, once a size is below both the view area and 921600
            // pixels every later size is too, so the search stops and keeps the fallback.
            if ( cameraSize.width * cameraSize.height < widthLimit *heightLimit && cameraSize.width * cameraSize.height < 921600)
                break;

            // Integer aspect ratios scaled by 100: 1920x1080 and 1280x720 both give 177, while
            // 640x480 gives 133, a difference of 44 from 177.
            int widthDiff = Math.abs( (cameraSize.width * 100 / cameraSize.height) - (widthLimit * 100 / heightLimit));

            // A difference under 20 (0.2 in ratio) counts as matching, and the largest matching
            // size wins because of the sort order.
            if ( widthDiff < 20 )
            {
                requestedSize = cameraSize;
                break;
            }
        }

        // requestedSize is set on the first iteration, and the list is known to be non-empty here.
        bestPreviewSize.x = requestedSize.width;
        bestPreviewSize.y = requestedSize.height;

        return bestPreviewSize;
    }

    /**
     * Requests a preview size, then stores the size the camera actually reports back into
     * previewSize.
     */
    public boolean setPreviewSize2(int cx, int cy)
    {
        if (camera == null)
            return false;

        try
        {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(cx, cy);

            // applyParameters swallows its own failures and its result is ignored, so the catch
            // only covers getParameters and setPreviewSize; previewSize is re-read either way.
            applyParameters(parameters);
        }
        catch (Exception ex)
        {
            Log.e("hantor", "fail : setPreviewSize(" + cx + "," + cy + ")");
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();
        previewSize = parameters.getPreviewSize();
        Log.d("hantor", "Camera Preview Size = [" + previewSize.width + ", " + previewSize.height + "]");

        return true;
    }

    /**
     * 주어진 촬영 크기제한값에 해당한 가장 가까운 크기를 얻는다.
     * @param limit 사진사이즈 최대 제한값
     */
    @SuppressLint("DefaultLocale")
    public Camera.Size getBestPictureSize(int limit)
    {
        // Picks the largest supported picture size within limit pixels whose aspect ratio is
        // within 0.2 of the current preview, falling back to the largest size within the limit.
        if (camera == null)
            return null;

        Log.i("hantor", "Limit of Picture Size = [" + limit + "]");

        Camera.Parameters parameters = null;

        try
        {
            parameters = camera.getParameters();
        }
        catch (Exception ex)
        {
            return null;
        }

        List<Camera.Size> sizeList = parameters.getSupportedPictureSizes();

        // Sorted largest area first, so the first acceptable size found is the largest one.
        Collections.sort(sizeList, new Comparator<Camera.Size>()
        {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs)
            {
                return rhs.width * rhs.height - lhs.width * lhs.height;
            }
        });

        // Aspect ratio of the preview size currently set on the camera, e.g. 1280x720 gives about
        // 1.78.
        double previewAspect = ((double)parameters.getPreviewSize().width / parameters.getPreviewSize().height);

        Camera.Size requestedSize = null;

        // && binds before ||, so the limit drops to 1,500,000 pixels either for a preview of at
        // most 640x600 on an API level below 14, or on one specific device whatever its preview
        // size. This reads the previewSize field, which must already be set.
        if ( previewSize.width * previewSize.height <= 640 * 600 && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.DEVICE.equalsIgnoreCase("SHW-M180S") )
        {
            limit = 1500000;
        }

        try
        {
            for (Camera.Size cameraSize : sizeList)
            {
                // Sizes over the pixel limit are skipped rather than ending the loop, because
                // smaller sizes follow them.
                if ( cameraSize.height * cameraSize.width > limit )
                    continue;

                // The first size under the limit is the largest allowed one and becomes the
                // fallback.
                if ( requestedSize == null )
                    requestedSize = cameraSize;

                double aspect = previewAspect - ((double)cameraSize.width / cameraSize.height);

                // Against a 1.78 preview, 4000x3000 (1.33) differs by 0.44 and is passed over,
                // while 3840x2160 (1.78) is accepted.
                if ( Math.abs(aspect) < 0.2f )
                {
                    requestedSize = cameraSize;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            //
        }

        // Null only when every supported size exceeds the limit, or when an exception ended the
        // loop before any size was chosen.
        if (requestedSize == null)
        {
            Log.e("hantor", "fail : getPictureSize(" + limit + ")");
            return null;
        }

        Log.i("hantor", "Selected Picture Size = [" + requestedSize.width + ", " + requestedSize.height + "]");

        return requestedSize;
    }

    /**
     * Requests a picture size, then stores the size the camera reports into pictureSize; the
     * failure handling follows setPreviewSize2.
     */
    public boolean setPictureSize2(int cx, int cy)
    {
        if (camera == null)
            return false;

        try
        {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureSize(cx, cy);

            applyParameters(parameters);
        }
        catch (Exception ex)
        {
            Log.e("hantor", "fail : setPictureSize(" + cx + "," + cy + ")");
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();
        pictureSize = parameters.getPictureSize();
        Log.d("hantor", "Camera Picture Size = [" + pictureSize.width + ", " + pictureSize.height + "]");

        return true;
    }

    /**
     * 지원되는 Preview 크기들을 면적이 큰 차례로 정렬하여 얻는다.
     * @return  정렬된 크기목록, 얻을수 없으면 null
     */
    public List<Camera.Size> getSortedPreviewSizes()
    {
        if (camera == null)
            return null;

        Camera.Parameters parameters = null;

        try
        {
            parameters = camera.getParameters();
        }
        catch (Exception ex)
        {
            return null;
        }

        // Null and empty lists both return null, so callers test for one value only.
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();

        if ( sizeList == null )
            return null;
        else if ( sizeList.size() == 0 )
            return null;

        // Descending area, e.g. 1920x1080 (2,073,600) before 1280x720 (921,600).
        Collections.sort(sizeList, new Comparator<Camera.Size>()
        {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs)
            {
                return rhs.width * rhs.height - lhs.width * lhs.height;
            }
        });

        return sizeList;
    }

    /**
     * textureType is passed straight to setPreviewFormat; the result is true unless getParameters
     * or setPreviewFormat throws.
     */
    public boolean setPreviewFormat(int textureType)
    {
        if (camera == null)
            return false;

        try
        {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(textureType);

            applyParameters(parameters);
        }
        catch (Exception ex)
        {
            return false;
        }

        return true;
    }

    @SuppressLint("NewApi")
    public boolean setShutterSoundEnabled(boolean enable)
    {
        if (camera == null)
            return false;

        // enableShutterSound exists only from API level 17; earlier levels report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return false;

        // Returns the camera's answer as to whether the shutter sound could be changed.
        return camera.enableShutterSound(enable);
    }

    /**
     * A null scene mode is sent to the camera as "auto".
     */
    public boolean setSceneMode2(String sceneMode)
    {
        if (camera == null)
            return false;

        String modeName;

        if (sceneMode == null)
            modeName = "auto";
        else
            modeName = sceneMode;

        try
        {
            Camera.Parameters parameters = camera.getParameters();

            parameters.setSceneMode(modeName);

            applyParameters(parameters);
        }
        catch (Exception ex)
        {
            Log.e("hantor", "fail : setSceneMode(" + modeName + ")");
            return false;
        }

        Log.d("hantor", "Scene Mode = [" + modeName + "]");

        return true;
    }

    public void releaseCurrentCamera()
    {
        // Leaves the camera field holding the released object.
        releaseCamera(camera);
    }

    /**
     * Clears the callbacks before stopping, so none of them fires while the camera is torn down.
     * The two groups sit in separate try blocks, so a failure while clearing callbacks still lets
     * stopPreview and release run.
     */
    public void releaseCamera(Camera cameraToRelease)
    {
        if (cameraToRelease != null)
        {
            try
            {
                cameraToRelease.cancelAutoFocus();

                cameraToRelease.setErrorCallback(null);
                cameraToRelease.setOneShotPreviewCallback(null);
                cameraToRelease.setPreviewCallback(null);
                cameraToRelease.setPreviewCallbackWithBuffer(null);
                cameraToRelease.setZoomChangeListener(null);
            }
            catch (Exception ex)
            {
                // Ignore, we won't use it anymore anyway.
            }

            try
            {
                cameraToRelease.stopPreview();

                cameraToRelease.release();
            }
            catch (Exception ex)
            {
                // Ignore, we won't use it anymore anyway.
            }
        }

        // Cleared even when cameraToRelease is null.
        cameraOpen = false;
    }

    /**
     * The only place this class calls setParameters. It returns false on any exception instead of
     * throwing, and it needs a non-null camera.
     */
    boolean applyParameters(Camera.Parameters parameters)
    {
        synchronized( paramLock )
        {
            try {
                camera.setParameters(parameters);
            }
            catch ( Exception ex ) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when zoom is not disabled, the camera reports zoom support, and the device is not
     * one manufacturer or one of two models excluded by name.
     */
    boolean checkHardwareZoom(boolean disableZoom)
    {
        if (camera == null)
            return false;

        Camera.Parameters parameters = null;

        try
        {
            parameters = camera.getParameters();
        }
        catch (Exception ex)
        {
            return false;
        }

        // A parameter read failure and disableZoom both report no hardware zoom.
        if (disableZoom)
            return false;

        if (parameters.isZoomSupported())
        {
            if (Build.MANUFACTURER.toUpperCase().contains("PANTECH"))
                return false;

            if (Build.MODEL.equalsIgnoreCase("NEXUS 4"))
                return false;

            if (Build.MODEL.indexOf("YP-GB70") != -1)
            {
                Log.d("hantor", "[Galaxy Player 7] H/W Zoom is not supported.");
                return false;
            }
        }
        else
        {
            Log.d("hantor", "H/W Zoom is not supported.");
            return false;
        }

        return true;
    }

    /**
     * Returns the index of the first camera whose facing matches, or 0 when none does. With a back
     * camera at 0 and a front camera at 1, asking for CAMERA_FACING_FRONT gives 1.
     */
    public int findCameraId(int preferredFacing)
    {
        int retval = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for ( int i = 0; i < Camera.getNumberOfCameras(); ++i )
        {
            Camera.getCameraInfo(i, cameraInfo);

            if ( cameraInfo.facing == preferredFacing )
            {
                retval = i;
                break;
            }
        }

        return retval;
    }

    /**
     * Preference order is continuous-picture, auto, infinity, then fixed; null when none is
     * supported or the parameter read fails.
     */
    @SuppressLint("InlinedApi")
    public String findFocusMode()
    {
        if (camera == null)
            return null;

        Camera.Parameters parameters = null;
        String focusModeSet = null;

        try
        {
            parameters = camera.getParameters();

            List<String> focusModes = parameters.getSupportedFocusModes();

            String[] modesToTry = {Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_INFINITY, Camera.Parameters.FOCUS_MODE_FIXED };
            focusModeSet = chooseSupportedValue(focusModes, modesToTry);
        }
        catch (Exception ex)
        {
            return null;
        }

        return focusModeSet;
    }

    /**
     * False when macro focus is not listed or the parameter read fails.
     */
    @SuppressLint("InlinedApi")
    public boolean supportsMacro()
    {
        if (camera == null)
            return false;

        Camera.Parameters parameters = null;

        boolean retval = false;

        try
        {
            parameters = camera.getParameters();

            String macroMode = CameraController.chooseSupportedValue(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_MACRO);

            retval = (macroMode != null);
        }
        catch (Exception ex)
        {
            //
        }

        return retval;
    }

    /**
     * Stores the fetched parameters and the compensation range in fields; a range of 0 to 0 is how
     * the camera reports no exposure compensation.
     */
    boolean hasExposureCompensation()
    {
        if (camera == null)
            return false;

        Camera.Parameters parameters = null;

        try
        {
            parameters = camera.getParameters();
            cameraParams = parameters;

            if ( cameraParams == null )
                return false;
        }
        catch (Exception ex)
        {
            return false;
        }

        maxExposure = cameraParams.getMaxExposureCompensation();
        minExposure = cameraParams.getMinExposureCompensation();

        return (maxExposure != 0 || minExposure != 0);
    }

    /**
     * True only when torch appears among the supported flash modes; a null list means the camera
     * has no flash control.
     */
    boolean supportsTorch()
    {
        if (camera == null)
            return false;

        Camera.Parameters parameters = null;

        try
        {
            parameters = camera.getParameters();
        }
        catch (Exception ex)
        {
            return false;
        }

        List<String> flashModes = parameters.getSupportedFlashModes();

        if ( flashModes == null )
            return false;

        for (String flashMode : flashModes)
        {
            if (flashMode.compareTo(Camera.Parameters.FLASH_MODE_TORCH) == 0)
                return true;
        }

        return false;
    }

    /**
     * Maps progress 0 to 100 linearly onto 0 to getMaxZoom with integer division: maxZoom 30 and
     * progress 50 give 15.
     */
    public void setZoom(int progress)
    {
        if (camera == null)
            return;

        Camera.Parameters cameraParams;

        if (hwZoomSupported)
        {
            try
            {
                cameraParams = camera.getParameters();

                if ( cameraParams == null )
                    return;
            }
            catch (Exception ex)
            {
                return;
            }

            cameraParams.setZoom((cameraParams.getMaxZoom() * progress) / 100);

            applyParameters(cameraParams);
        }
    }

    public int getMaxZoom()
    {
        // 1 is returned only if getParameters yields null.
        int retval = 1;

        Camera.Parameters parameters = camera.getParameters();

        if ( parameters != null )
            retval = parameters.getMaxZoom();

        return retval;
    }

    /**
     * Uses the same index formula as setZoom, so it returns the ratio that setZoom(progress) would
     * select. Android zoom ratios are in hundredths (100 means 1x), and -1 is returned when no
     * ratio is available.
     */
    public int getZoomRatio(int progress)
    {
        Camera.Parameters parameters = null;

        try
        {
            parameters = camera.getParameters();
        }
        catch (Exception ex)
        {
            return -1;
        }

        if ( parameters == null || !hwZoomSupported )
            return -1;

        List<Integer> ratios = parameters.getZoomRatios();

        if ( ratios == null )
            return -1;

        return ratios.get((parameters.getMaxZoom() * progress) / 100).intValue();
    }

    /**
     * Registers previewBuffer with a callback that ignores the frame data, then starts the
     * preview.
     */
    public void setupPreviewCallback()
    {
        if (camera == null)
            return;

        // NV21-sized buffer of 12 bits per pixel: 1280x720 needs 1280*720*3/2 = 1,382,400 bytes.
        if (previewBuffer == null)
            previewBuffer = new byte[((previewSize.height * previewSize.width) * 3) / 2];

        camera.addCallbackBuffer(previewBuffer);
        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback()
        {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera)
            {
            }
        });
        startPreview2();
    }

    /**
     * On a first failure, waits 100 ms, stops, waits again and retries once; false only when that
     * retry fails too.
     */
    public boolean startPreview2()
    {
        if (camera == null)
            return false;

        try
        {
            camera.startPreview();
        }
        catch (Exception ex)
        {
            // 경우에 따라서 예외발생이 가능하다.
            try
            {
                Thread.sleep(100);
                camera.stopPreview();
                Thread.sleep(100);
                camera.startPreview();
            }
            catch (Exception ex2)
            {
                Log.e("hantor", "fail : startPreview()");
                return false;
            }
        }

        return true;
    }

    /**
     * After a failure, retries once after 300 ms before reporting false.
     */
    public boolean stopPreview2()
    {
        if (camera == null)
            return false;

        try
        {
            camera.stopPreview();
        }
        catch (Exception ex)
        {
            // 경우에 따라서 예외발생이 가능하다.
            try
            {
                Thread.sleep(300);
                camera.stopPreview();
            }
            catch (Exception ex2)
            {
                Log.e("hantor", "fail : stopPreview()");
                return false;
            }
        }

        Log.d("hantor", "success : stopPreview()");

        return true;
    }

    /**
     * Order matters: the orientation is set right after opening, and feature detection runs only
     * once the camera is known to be open. When Camera.open throws, false is returned and the
     * fields other than cameraId stay as they were.
     */
    public boolean open(Activity activity, int preferredFacing)
    {
        cameraId = findCameraId(preferredFacing);

        try
        {
            camera = Camera.open(cameraId);

            frontFacing = (preferredFacing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        catch (Exception ex)
        {
            return false;
        }

        setCameraDisplayOrientation(activity, cameraId, camera);

        cameraOpen = (camera != null);

        if (cameraOpen)
        {
            // Any later camera error goes to errorCallback, which ends the process.
            camera.setErrorCallback(errorCallback);
            detectFeatures(false);
        }

        return cameraOpen;
    }

    /**
     * On any error, whether or not the media server died, releases the camera it receives and ends
     * the whole process with System.exit(0).
     */
    Camera.ErrorCallback errorCallback = new Camera.ErrorCallback()
    {
        @Override
        public void onError(int error, Camera camera)
        {
            if ( error == Camera.CAMERA_ERROR_SERVER_DIED )
                Log.i("hantor", "Camera Server Died.");
            else
                Log.i("hantor", "Unknown camera error.");

            releaseCamera(camera);

            System.exit(0);
        }
    };

    /**
     * Maps progress 0 to 100 linearly onto the camera's compensation range: with -12 to 12 and
     * progress 75, the target is -12 + 24*75/100 = 6.
     */
    @SuppressLint("DefaultLocale")
    public void setExposure(int progress)
    {
        if (camera == null)
            return;

        try
        {
            cameraParams = camera.getParameters();

            if ( cameraParams == null )
                return;
        }
        catch (Exception ex)
        {
            return;
        }

        maxExposure = cameraParams.getMaxExposureCompensation();
        minExposure = cameraParams.getMinExposureCompensation();

        targetExposure = minExposure + ((maxExposure - minExposure) * progress) / 100;

        cameraParams.setExposureCompensation(targetExposure);

        // The compensation value is always written first; devices of one manufacturer then get
        // luma-adaptation steps as well.
        applyParameters(cameraParams);

        // PANTECH 기기에서는 luma-adaptation 값을 단계적으로 따로 적용한다.
        if ( Build.MANUFACTURER.toUpperCase().contains("PANTECH") )
        {
            // Taken now, so a later call that moves currentExposure or replaces cameraParams
            // doesn't change the steps of this one.
            final int currentStep = (currentExposure - minExposure) / 3;
            final int targetStep = (targetExposure - minExposure) / 3;
            // Captured so the thread keeps writing to the same parameter object even if another
            // call replaces the cameraParams field.
            final Camera.Parameters stepParams = cameraParams;
            // Stepping runs off the caller's thread, and each step goes through applyParameters,
            // so it is serialized with other writes by paramLock.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // luma-adaptation steps are (exposure - min) / 3. With min -12, moving from 0
                    // to 12 applies steps 4 to 7 one at a time. Moving downward walks from the
                    // current step down to the target one.
                    if ( currentStep < targetStep )
                    {
                        for (int i = currentStep; i < targetStep; ++i)
                        {
                            stepParams.set("luma-adaptation", i);
                            applyParameters(stepParams);
                        }
                    }
                    else
                    {
                        // The downward loop includes targetStep while the upward loop excludes it:
                        // going from step 7 to step 4 sets 7, 6, 5, 4.
                        for (int i = currentStep; i >= targetStep; --i)
                        {
                            stepParams.set("luma-adaptation", i);
                            applyParameters(stepParams);
                        }
                    }
                }
            }).start();

            // Updated before the thread finishes, so the next call computes its steps from this
            // target.
            currentExposure = targetExposure;
        }
    }

    /**
     * Turns the torch on or off. Does nothing without a camera or torch support, and any
     * exception, including an interrupted sleep, ends the call silently.
     */
    @SuppressLint("DefaultLocale")
    public void setFlashEnabled(boolean enabled)
    {
        int apiLevel = Build.VERSION.SDK_INT;
        String manufacturer = Build.MANUFACTURER.toLowerCase();

        synchronized(flashLock)
        {
            if (camera == null)
                return;

            if (!torchSupported)
                return;

            try
            {
                Camera.Parameters cameraParams = camera.getParameters();
                List<String> flashModes = cameraParams.getSupportedFlashModes();

                if (enabled)
                {
                    // For one manufacturer below API level 10, the torch is driven by reflection
                    // through FlashlightController; if that constructor throws, the catch below
                    // ends the call.
                    if (manufacturer.contains("motorola") && apiLevel < Build.VERSION_CODES.GINGERBREAD_MR1)
                    {
                        FlashlightController fc = new FlashlightController();
                        fc.setFlashlight(true);
                    }
                    else if (!Camera.Parameters.FLASH_MODE_TORCH.equals(cameraParams.getFlashMode()) && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                    {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        applyParameters(cameraParams);
                        Thread.sleep(300);
                    }
                }
                else
                {
                    if (manufacturer.contains("motorola"))
                    {
                        if (apiLevel < Build.VERSION_CODES.GINGERBREAD_MR1)
                        {
                            FlashlightController fc = new FlashlightController();
                            fc.setFlashlight(false);
                        }
                        else
                        {
                            // For that manufacturer on newer API levels, the scene mode is reset
                            // to auto and then the flash is turned off, re-reading the parameters
                            // between the two writes.
                            cameraParams = camera.getParameters();
                            cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                            applyParameters(cameraParams);

                            cameraParams = camera.getParameters();
                            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            applyParameters(cameraParams);
                            Thread.sleep(300);
                        }
                    }
                    else
                    {
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        applyParameters(cameraParams);
                    }
                }
            }
            catch (Exception ex)
            {
                return;
            }
        }
    }

    /**
     * @param camera  카메라객체
     * @param cameraId  카메라번호
     */
    public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera)
    {
        // Sets needsRotationFix when the sensor orientation is 270.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        if ( cameraInfo.orientation == 270 )
            needsRotationFix = true;

        // Converts the display rotation constant to degrees; an unknown value is treated as 0.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int result;

        // A front camera adds the display rotation and a back camera subtracts it; adding 360
        // keeps the value non-negative.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            result = (cameraInfo.orientation + degrees) % 360;
        else
            result = (cameraInfo.orientation - degrees + 360) % 360;

        // Mirrors the angle for the front camera: sensor 270 at rotation 0 gives 270, then 90; a
        // back camera with sensor 90 at rotation 0 stays 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            result = (360 - result) % 360;

        camera.setDisplayOrientation(result);
    }

    /**
     * Each probe fetches parameters on its own, so a failing probe clears only its own flag.
     * Returns true whenever a camera is present, even if every probe failed.
     */
    public boolean detectFeatures(boolean disableHWZoom)
    {
        if (camera == null)
            return false;

        macroSupported = supportsMacro();
        focusMode = findFocusMode();
        hwZoomSupported = checkHardwareZoom(disableHWZoom);
        exposureSupported = hasExposureCompensation();
        torchSupported = supportsTorch();

        return true;
    }

    /**
     * Sets needsRotationFix for one device identified by its Build.DEVICE name.
     */
    public CameraController(Context context)
    {
        if (Build.DEVICE.equalsIgnoreCase("bullhead"))
        {
            needsRotationFix = true;
        }
    }

    /**
     * Prefers auto white balance, then cloudy daylight, then fluorescent, and leaves the setting
     * unchanged when none is supported.
     */
    public void setWhiteBalanceAuto()
    {
        if (camera == null)
            return;

        Camera.Parameters cameraParams = null;

        try
        {
            cameraParams = camera.getParameters();

            if (cameraParams == null)
                return;
        }
        catch (Exception ex)
        {
            return;
        }

        String desiredMode = chooseSupportedValue(cameraParams.getSupportedWhiteBalance(), Camera.Parameters.WHITE_BALANCE_AUTO, Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT, Camera.Parameters.WHITE_BALANCE_FLUORESCENT );

        if (desiredMode != null)
        {
            cameraParams.setWhiteBalance(desiredMode);
            applyParameters(cameraParams);
        }
    }

    /**
     * Uses reflection to reach the hidden hardware service's flashlight methods; used only by
     * setFlashEnabled on one manufacturer's older API levels.
     */
    class FlashlightController
    {
        private Object hardwareService = null;
        private Method setFlashlightMethod = null;

        /**
         * Any reflection failure is rethrown as a plain Exception with a fixed message, so callers
         * cannot tell which step failed.
         */
        public FlashlightController() throws Exception {
            try {
                Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
                IBinder hardware = (IBinder) getService.invoke(null, "hardware");
                hardwareService = Class.forName("android.os.IHardwareService$Stub").getMethod("asInterface", IBinder.class).invoke(null, hardware);
                Class privateClass = hardwareService.getClass();
                privateClass.getMethod("getFlashlightEnabled"); // throws if the method is not available
                setFlashlightMethod = privateClass.getMethod("setFlashlightEnabled", boolean.class);
            }
            catch ( Exception e ) {
                throw new Exception("LED could not be initialized");
            }
        }

        /**
         * Failures of the reflected call are swallowed, so the caller gets no sign that the LED
         * did not change.
         */
        public void setFlashlight(boolean on)
        {
            try
            {
                setFlashlightMethod.invoke(hardwareService, on);
            } catch ( Exception ex )
            {
                // Leave silently.
            }
        }
    }

    /**
     * Uses macro only when it is both requested and detected, otherwise auto. It waits 100 ms
     * after writing the mode before starting the focus run, and the callback receives that run's
     * result.
     */
    public void autoFocusMode(boolean macro, Camera.AutoFocusCallback callback)
    {
        if (camera == null)
            return;

        Camera.Parameters parameters = null;

        try
        {
            parameters = camera.getParameters();
        }
        catch (Exception ex)
        {
            return;
        }

        if (macro && macroSupported)
        {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            Log.d("hantor", "Focus Mode = [MACRO]");
        }
        else
        {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            Log.d("hantor", "Focus Mode = [AUTO]");
        }

        applyParameters(parameters);

        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException ex)
        {
            //
        }

        camera.autoFocus(callback);
    }

    /**
     * Does anything only when the chosen mode is continuous-picture. It cancels the autofocus run,
     * waits 200 ms, and writes focusMode back, undoing the auto or macro mode that autoFocusMode
     * set.
     */
    public boolean resumeContinuousFocus(Camera.AutoFocusCallback callback)
    {
        if (focusMode == null)
            return false;

        boolean retval = false;

        if (focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
        {
            retval = true;

            camera.cancelAutoFocus();

            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                //
            }

            Camera.Parameters parameters = null;

            try
            {
                parameters = camera.getParameters();
            }
            catch (Exception ex)
            {
                // The autofocus run has already been cancelled when this failure returns false.
                return false;
            }

            parameters.setFocusMode(focusMode);

            applyParameters(parameters);
        }

        return retval;
    }

    /**
     * True only when findFocusMode chose continuous-picture; a null focusMode gives false.
     */
    public boolean isContinuousFocus()
    {
        if (focusMode == null)
            return false;

        if (focusMode.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            return true;
        else
            return false;
    }
}
