/*
 * Shows the images in MagnifierHelper.rootDir as a thumbnail gallery with a zoomable main view, an
 * effect button, brightness and contrast bars, and buttons to delete, share and save. A gallery
 * selection (onItemSelected) or a swipe message handled by ViewerHandler sets currentPath. A
 * background LoaderThread polls every 50 ms and decodes that file scaled to the screen. It applies
 * the effect, brightness and contrast, then posts the result to the ZoomController on the UI
 * thread. onResume starts the loader and onPause stops it, and the two threads share currentPath,
 * loadedPath, effectMode and the bar positions.
 */
package com.talvonex.Magnifier;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvonex.Common.BitmapImageView;
import com.talvonex.Common.HGallery;
import com.talvonex.Common.HImageUtils;
import com.talvonex.Common.ThumbnailTask;
import com.talvonex.Common.ZoomController;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;

public class CozyImgViewer extends Activity implements OnItemSelectedListener {

    // ============ 页面管理对象 ==========================
    public MagnifierHelper settings;

    // ============ 状态用对象 ===========================
    OrientationEventListener orientationListener = null;
    /**
     * 1 is the upright layout and 0 the turned one; the orientation listener moves to 0 for sensor
     * angles between 230 and 310, and back to 1 only below 40 or above 320.
     */
    int orientation = 1;
    /**
     * When set, onResume returns early and onPause ends the process with System.exit(1).
     */
    public boolean finishing = false;

    /**
     * Static, so it outlives this activity instance; only the first onResume in the process resets
     * zoomLevel here.
     */
    static boolean firstRun = true;
    Context context = this;
    LoaderThread loaderThread;

    /**
     * The fully processed image (effect, brightness, contrast, optional sharpening) that is shown
     * and that share and save use.
     */
    Bitmap currentBitmap = null;
    /**
     * Temporary result of the sampled decode, recycled once a separate rotated copy exists.
     */
    static Bitmap scaledBitmap;
    /**
     * Decoded source image, kept so that changing the effect or a bar re-renders without decoding
     * the file again; static, so it is shared across instances.
     */
    static Bitmap decodedBitmap;

    /**
     * Path the UI wants shown; written by the gallery and swipe handling, read by the loader
     * thread, and empty means nothing to load.
     */
    String currentPath = "";
    /**
     * Path the loader last finished a pass for; a mismatch with pendingPath means a new file must
     * be decoded.
     */
    String loadedPath = "";
    /**
     * Snapshot of currentPath taken at the start of each loader pass, so that one pass works on a
     * single path.
     */
    String pendingPath = "";

    // =========== 视图对象 ================================
    ImageView imageView;
    LinearLayout mainLayout;
    FrameLayout buttonFrame;

    ZoomController imageController;
    /**
     * Zoom percent passed to loadCentered; updated from the controller by message 2, and reset to
     * 100 by a new file or a double tap.
     */
    int zoomLevel = 100;

    ImageButton deleteButton;
    ImageButton shareButton;
    ImageButton effectButton;
    ImageButton saveButton;

    /**
     * Cycles 0 to 3 through the effect button; applyEffect shows the matching icon and the loader
     * passes the value to MagnifierHelper.applyFilter.
     */
    int effectMode = 0;

    SeekBar brightnessBar;
    SeekBar contrastBar;
    /**
     * When true, the loader sharpens the image after the brightness and contrast step.
     */
    boolean filterEnabled = false;

    HGallery gallery;
    SpinnerAdapter adapter;

    /**
     * Position of the shown file in fileNames, used by the swipe messages to step back or forward.
     */
    int currentIndex;
    public ViewerHandler handler;
    ArrayList<String> fileNames;
    /**
     * Screen width times height in pixels, the yardstick for the decode sample size.
     */
    int screenArea;
    /**
     * Loop flag for LoaderThread; onResume sets it before start and onPause clears it to end the
     * loop.
     */
    boolean running = false;
    /**
     * Set before sharing, so the pause and resume around the share screen keep the running loader
     * and the current adjustments instead of restarting them.
     */
    boolean skipReload = false;

    /**
     * Gallery thumbnail size, 50 dp square, set in onCreate.
     */
    int thumbWidth;
    int thumbHeight;

    /**
     * Handler that was in place before onResume installed CrashHandler; onPause puts it back.
     */
    private UncaughtExceptionHandler defaultExceptionHandler;

    // ===================== 方法 ===========================
    class CrashHandler implements UncaughtExceptionHandler {
        /**
         * On any uncaught exception, releases the helper and ends the process with status 0; the
         * exception is not passed to the previous handler.
         */
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            if (settings != null) {
                settings.release();
                settings = null;
            }
            System.exit(0);
        }
    }

    /**
     * Runs the integer codes sent by the ZoomController, the popups and this activity on the UI
     * thread: 101/104 step back, 102/103 step forward, 6 deletes after a confirmed popup, 4
     * finishes, 5 closes the popup, 2 reads the zoom, 3 checks for an empty gallery, 7 resets the
     * zoom.
     */
    static class ViewerHandler extends Handler {
        CozyImgViewer activity;

        public ViewerHandler(CozyImgViewer activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                case 104:
                    if(activity.fileNames == null)
                        return;

                    // Stops at the first file, so at index 0 nothing changes; the path changes
                    // only together with the index.
                    if (activity.currentIndex > 0) {
                        activity.currentIndex--;
                        activity.gallery.setSelection(activity.currentIndex);
                        activity.currentPath = MagnifierHelper.rootDir + "/"
                                + activity.fileNames
                                .get(activity.currentIndex);
                    }
                    break;
                case 102:
                case 103:
                    if(activity.fileNames == null)
                        return;

                    // Stops at the last file: with 5 files and index 4, 4 + 1 < 5 fails and
                    // nothing moves.
                    if (activity.currentIndex + 1 < activity.fileNames.size()) {
                        activity.currentIndex++;
                        activity.gallery.setSelection(activity.currentIndex);
                        activity.currentPath = MagnifierHelper.rootDir + "/"
                                + activity.fileNames
                                .get(activity.currentIndex);
                    }
                    break;
                case 6:
                    MagnifierHelper.dismissPopup();
                    activity.deleteCurrent();
                    // 启动空相册检测
                    activity.handler.sendEmptyMessageDelayed(3, 1000);
                    break;
                case 4:
                    activity.finish();
                    break;
                case 5:
                    MagnifierHelper.dismissPopup();
                    break;
                case 2:
                    //放大/缩小时要刷新当前比率
                    if (activity.imageController == null) {
                        break;
                    }
                    activity.zoomLevel = activity.imageController.getZoomPercent();
                    break;
                case 3:
                    // Drops other queued checks, so that several pending checks collapse into one.
                    activity.handler.removeMessages(3);
                    // 检测是否是空相册
                    if(activity.adapter != null && activity.adapter.getCount() <= 0) {
                        final Bitmap selectedBitmap = ((BitmapDrawable) activity.getResources()
                                .getDrawable(R.drawable.img_warning)).getBitmap();

                        MagnifierHelper.showPopup(activity.mainLayout, selectedBitmap, activity
                                .getResources().getString(R.string.strEmptyGallery), activity.handler, 4, 5,
                                5, true);
                    }
                    break;
                case 7:
                    //双击还原
                    if (activity.imageController == null) {
                        break;
                    }

                    // Back to 100% with the already processed bitmap; nothing is decoded again.
                    activity.zoomLevel = 100;
                    if (activity.currentBitmap != null) {
                        activity.imageController.loadCentered(activity.currentBitmap, -2, activity.zoomLevel, 80, 1600);
                    }
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Background worker that turns currentPath plus the effect, bar and filter settings into
     * currentBitmap, and repeats the work whenever any of them differs from the values recorded in
     * its last* fields.
     */
    class LoaderThread extends Thread {
        // 当前亮度值
        int lastBrightness = -1;
        // 当前对比度值
        int lastContrast = -1;
        // 当前滤镜状态
        boolean lastFilter = false;
        // 当前效果值
        int lastEffect = -1;

        public LoaderThread() {
            // Runs on the thread that constructs it, which is the UI thread in onResume, so it may
            // touch the views here.
            resetState();
        }

        /**
         * The recorded values (brightness 50, contrast 0) differ on purpose from the bar positions
         * set just below (100 and 100), so the next pass always sees a change and renders again.
         */
        private void resetState() {
            lastBrightness = 50;
            lastContrast = 0;
            lastFilter = false;
            lastEffect = 0;
            brightnessBar.setProgress(100);
            contrastBar.setProgress(100);
            effectMode = 0;
            filterEnabled = false;
            effectButton.setImageResource(R.drawable.img_btn_effect);
        }

        @Override
        public void run() {
            // Ends only when running is cleared; each pass sleeps 50 ms first, so a change shows
            // within about that delay plus the processing time.
            while (running) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                pendingPath = currentPath;
                // Nothing is selected yet, so the loop keeps waiting without touching loadedPath.
                if (pendingPath.equalsIgnoreCase("")) {
                    continue;
                }
                // Work is done only when the path or one of the four settings changed; otherwise
                // the pass just reaches the loadedPath update.
                if (!pendingPath.equalsIgnoreCase(loadedPath)
                        || filterEnabled != lastFilter
                        || brightnessBar.getProgress() != lastBrightness
                        || contrastBar.getProgress() != lastContrast
                        || lastEffect != effectMode) {
                    lastBrightness = brightnessBar.getProgress();
                    lastContrast = contrastBar.getProgress();
                    lastFilter = filterEnabled;
                    lastEffect = effectMode;
                    if (!pendingPath.equalsIgnoreCase(loadedPath)) {
                        // 重置所有调节功能
                        zoomLevel = 100;
                        effectMode = 0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetState();
                                applyEffect(effectMode);
                            }
                        });
                        try {
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            // An empty file is recorded as loaded at once, so after a failed
                            // decode it is not retried every pass.
                            if (new File(currentPath).length() == 0) {
                                loadedPath = pendingPath;
                            }

                            // Bounds-only decode fills outWidth and outHeight without allocating
                            // pixels.
                            options.inJustDecodeBounds = true;
                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            try {
                                BitmapFactory.decodeFile(currentPath, options);
                                int loadedArea = options.outWidth * options.outHeight;

                                options.inJustDecodeBounds = false;
                                // Sample size is the floor of sqrt(image area / screen area); a
                                // 4000x3000 image on a 1080x1920 screen gives sqrt(5.79) = 2.4, so
                                // 2. The decoder treats values below 1 as 1 and rounds others down
                                // to a power of two.
                                options.inSampleSize = (int) Math
                                        .sqrt((double) loadedArea
                                                / screenArea);
                                // Near screen size the root floors to 1; 2400x1800 (4,320,000
                                // pixels) on a 2,073,600-pixel screen exceeds 1.5 times the screen
                                // (3,110,400) and is halved, while 2000x1500 (3,000,000) stays
                                // full size.
                                if (options.inSampleSize == 1) {
                                    if (loadedArea > (int) (screenArea * 1.5))
                                        options.inSampleSize = 2;
                                }
                                scaledBitmap = BitmapFactory.decodeFile(
                                        currentPath, options);
                                if (scaledBitmap != null) {
                                    // When a separate result comes back the sampled bitmap is
                                    // recycled; when it is null the sampled bitmap is used as the
                                    // source.
                                    decodedBitmap = HImageUtils.rotateBitmap(
                                            scaledBitmap, 0);
                                    if (decodedBitmap != null) {
                                        scaledBitmap.recycle();
                                        scaledBitmap = null;
                                    } else {
                                        decodedBitmap = scaledBitmap;
                                    }
                                } else {
                                    decodedBitmap = null;
                                }
                            } catch (Throwable e) {
                                // Cannot load image
                                System.gc();
                                System.gc();
                                continue;
                            }
                        } catch (Exception e) {
                            // Cannot load image
                            System.gc();
                            System.gc();
                            continue;
                        }
                    }
                    // A failed decode skips rendering and leaves loadedPath unchanged, so the next
                    // pass tries again.
                    if (decodedBitmap == null) {
                        continue;
                    }
                    Bitmap filteredBitmap = MagnifierHelper.applyFilter(decodedBitmap, effectMode);
                    if (filteredBitmap == null) {
                        continue;
                    }
                    // The contrast bar becomes a factor (100 gives 1.0, 150 gives 1.5) and the
                    // brightness bar an offset around 100 (80 gives -20), applied to the output of
                    // the effect filter.
                    currentBitmap = HImageUtils.adjustBrightnessContrast(filteredBitmap, 
                        contrastBar.getProgress() / 100.0f, brightnessBar.getProgress() - 100);
                    if (lastFilter) {
                        HImageUtils.sharpen(context, currentBitmap, 8, false);
                    }
                    
                    // The runnable reads currentBitmap when it runs, so if a later pass has
                    // finished by then, it shows that newer bitmap.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageController.loadCentered(currentBitmap, -2, zoomLevel, 80, 1600);
                        }
                    });
                }
                // Reached after every pass that did not continue, including passes where nothing
                // changed.
                loadedPath = pendingPath;
            }
        }
    }

    /**
     * Deletes the selected file (settings.selectedFileName, set in onItemSelected), its thumbnail
     * and its media store rows, then moves the selection. Any exception ends it silently.
     */
    public void deleteCurrent() {
        try {
            // Index is taken before removal, so the selection can stay at the same position, which
            // then holds the next file.
            int index = indexOfFile(settings.selectedFileName);

            // The media store id is looked up while the row still matches the path; the empty
            // string means no row.
            String id = queryMediaId(MagnifierHelper.rootDir + "/"
                    + settings.selectedFileName);
            File f = new File(MagnifierHelper.rootDir + "/" + settings.selectedFileName);

            if (f.delete()) {
                if (f.exists()) {
                    f.delete();
                }

                File f2 = new File(MagnifierHelper.thumbnailDir + "/"
                        + settings.selectedFileName);

                f2.delete();
                if (f2.exists()) {
                    f2.delete();
                }

                // Asks the media scanner to rescan the image directory after the file is gone.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.parse("file://" + MagnifierHelper.rootDir));
                sendBroadcast(intent);

                if (id.length() > 0) {
                    deleteMediaRecord(id);
                    deleteThumbnailRecord(id);
                }
                fileNames.remove(settings.selectedFileName);
                fileNames.trimToSize();
                ((BaseAdapter) adapter).notifyDataSetChanged();
                // Example: with 3 files, deleting index 2 leaves 2 files and selects index 1, the
                // new last one; deleting index 0 reattaches the adapter and selects 0, the former
                // second file.
                if (fileNames.size() > 0) {
                    if (index >= fileNames.size()) {
                        gallery.setSelection(fileNames.size() - 1);
                    } else if (index >= 0) {
                        gallery.setAdapter(adapter);
                        gallery.setSelection(index);
                    }
                } else {
                    // The gallery is now empty: the selection is cleared and the main view
                    // emptied.
                    settings.selectedFileName = "";
                    imageController.clear();
                }
                gallery.invalidate();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the media store image row with the given _ID, passing the id as a bound selection
     * argument.
     */
    public void deleteMediaRecord(String imageId) {
        ContentResolver cr = getContentResolver();
        String where = MediaStore.Images.Media._ID + " = ?";
        String[] selectionArgs = {
                imageId + ""
        };

        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where,
                selectionArgs);
    }

    /**
     * Removes the media store thumbnail rows whose IMAGE_ID matches the given image id.
     */
    public void deleteThumbnailRecord(String imageId) {
        ContentResolver cr = getContentResolver();
        String where = MediaStore.Images.Thumbnails.IMAGE_ID + " = ?";
        String[] selectionArgs = {
                imageId + ""
        };

        cr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, where,
                selectionArgs);
    }

    /**
     * Returns the _ID of the first media store image whose DATA column equals filePath as a
     * string, or "" when no row matches.
     */
    String queryMediaId(String filePath) {
        String imageId = "";
        String[] projection = {
                MediaStore.Images.Media._ID
        };
        // 按文件路径查询媒体库中的图片 id
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = {
                filePath
        };

        ContentResolver cr = this.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, null);

        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(projection[0]);
            imageId = cursor.getString(columnIndex);
        }

        cursor.close();
        return imageId;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key still goes to the default dispatch first; the camera, focus and zoom keys are
        // then reported as handled and all others as not handled.
        super.dispatchKeyEvent(event);
        int keyCode = event.getKeyCode();
        // 拦截相机、对焦和缩放键
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA: // 27
            case KeyEvent.KEYCODE_FOCUS: // 80
            case KeyEvent.KEYCODE_ZOOM_IN: // 168
            case KeyEvent.KEYCODE_ZOOM_OUT: // 169
                return true;

            default:
                break;
        }
        return false;
    }

    OnTouchListener buttonTouchListener = new OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Animation anim;
            // On press (ACTION_DOWN) the button scales from 80% to full size over 200 ms. The
            // zero-length rotation with fill-after keeps the button turned 90° in orientation 0
            // once the press animation ends.
            AnimationSet set = new AnimationSet(false);
            anim = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(false);
            anim.setDuration(200);
            Animation rot;

            if (orientation == 0) {
                rot = new RotateAnimation(90, 90,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else {
                rot = new RotateAnimation(0, 0,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }
            rot.setFillAfter(true);
            rot.setDuration(0);

            set.addAnimation(anim);
            set.addAnimation(rot);
            set.setFillAfter(true);

            // Only the four action buttons animate; returning false lets the click listener still
            // receive the tap.
            switch (v.getId()) {

                case R.id.BtnDelete:
                case R.id.BtnShare:
                case R.id.BtnEffect:
                case R.id.BtnSave:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.startAnimation(set);
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Case-insensitive linear search of fileNames; returns -1 when the name is absent, and
     * fileNames must not be null.
     */
    int indexOfFile(String name) {
        for (int i = 0; i < fileNames.size(); i++) {
            if (fileNames.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any button with no adapter or no items shows the empty-gallery popup instead, and
            // its message 4 finishes the activity.
            if (adapter != null && (adapter == null || adapter.getCount() > 0)) {
                switch (v.getId()) {
                    case R.id.BtnDelete:
                        if (gallery == null)
                            break;
                        if (gallery.getCount() < 1)
                            break;

                        // An empty currentPath means no file has been selected, so a toast is
                        // shown instead of the confirmation popup.
                        if (currentPath.length() != 0) {
                            final Bitmap selectedBitmap = ((BitmapDrawable) getResources()
                                    .getDrawable(R.drawable.img_btn_delete)).getBitmap();
                            // Confirming sends message 6, which runs deleteCurrent on the handler.
                            MagnifierHelper.showPopup(mainLayout,
                                    selectedBitmap, getResources()
                                            .getString(
                                                    R.string.strDeleteImage),
                                    handler, 6, 5, 5, false);

                        } else {
                            MagnifierHelper.showToast(
                                    context,
                                    getString(R.string.strNoGallery),
                                    Toast.LENGTH_LONG);
                        }
                        break;
                    case R.id.BtnEffect:
                        // Cycles 0→1→2→3→0; the loader sees effectMode differ from its recorded
                        // value and re-renders on its next pass.
                        effectMode = (effectMode + 1) % 4;
                        applyEffect(effectMode);
                        break;
                    case R.id.BtnShare:
                        // Keeps the loader running through the pause and resume around the share
                        // screen.
                        skipReload = true;
                        MagnifierHelper.shareImage(context, currentBitmap);
                        break;
                    case R.id.BtnSave:
                        // Saves the processed currentBitmap, effects included, as a new file, then
                        // rebuilds the list and adapter and reselects the previously selected
                        // file.
                        String fileName = MagnifierHelper.newImageFileName();
                        if (HImageUtils.saveImageWithThumbnail(context, fileName,
                                MagnifierHelper.rootDir,
                                MagnifierHelper.thumbnailDir, currentBitmap)) {
                            MagnifierHelper.showToast(
                                    CozyImgViewer.this,
                                    "[CozyMag/" + fileName
                                            + "] "
                                            + getString(R.string.strSuccessSave),
                                    Toast.LENGTH_SHORT);

                            fileNames = HImageUtils.listImageNames(MagnifierHelper.rootDir);
                            if (fileNames == null) {
                                findViewById(R.id.imgNoPhoto)
                                        .setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.imgNoPhoto)
                                        .setVisibility(View.INVISIBLE);
                            }

                            if (fileNames != null) {
                                gallery = findViewById(R.id.gallery);
                                adapter = new ImageAdapter(CozyImgViewer.this);
                                gallery.setAdapter(adapter);
                                gallery.setOnItemSelectedListener(CozyImgViewer.this);
                                gallery.setSelection(indexOfFile(settings.selectedFileName));
                                gallery.invalidate();
                            }
                        } else {
                            MagnifierHelper.showToast(CozyImgViewer.this,
                                    getString(R.string.strErrSave),
                                    Toast.LENGTH_SHORT);
                        }
                        break;
                }
            } else {
                final Bitmap selectedBitmap =
                        ((BitmapDrawable) getResources().getDrawable(R.drawable.img_warning)).getBitmap();

                MagnifierHelper.showPopup(mainLayout, selectedBitmap, getResources().getString(
                    R.string.strEmptyGallery), handler, 4, 5, 5, true);
            }
        }
    };

    /**
     * Changes only the button icon and background; the image itself is re-rendered by the loader
     * thread.
     */
    void applyEffect(int i) {
        switch (i) {
            case 1:
                effectButton.setImageResource(R.drawable.img_btn_effect_negative);
                break;
            case 2:
                effectButton.setImageResource(R.drawable.img_btn_effect_mono);
                break;
            case 3:
                effectButton.setImageResource(R.drawable.img_btn_effect_sepia);
                break;
            default:
                effectButton.setImageResource(R.drawable.img_btn_effect);
                break;
        }
        // MagnifierHelper.forLvp picks between the two background colours, the same choice
        // onCreate makes for the other controls.
        if (MagnifierHelper.forLvp) {
            effectButton.setBackgroundColor(0xff202020);
        } else {
            effectButton.setBackgroundColor(0xffe0e0e0);
        }
    }

    @Override
    public void finish() {
        // Closing uses no transition animation.
        super.finish();
        // 取消页面动画
        overridePendingTransition(0, 0);
    }

    void applyRotation(int orientation) {
        applyRotationAnimated(orientation, true);
    }

    /**
     * Turns all four action buttons to the given orientation; applyRotation always animates, and
     * onResume passes false to turn them at once.
     */
    void applyRotationAnimated(int orientation, boolean animated) {

        MagnifierHelper.animateRotation(deleteButton, orientation, animated);
        MagnifierHelper.animateRotation(shareButton, orientation, animated);
        MagnifierHelper.animateRotation(effectButton, orientation, animated);
        MagnifierHelper.animateRotation(saveButton, orientation, animated);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(this);

        // 取消activity标题视图
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;

        // Without the helper nothing else can be set up, so the activity closes before any views
        // are bound.
        settings = MagnifierHelper.getInstance(this);
        if (settings == null) {
            finish();
            return;
        }

        // Replaces the process VM policy with one built with no detections enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window runs at full brightness and full screen.
        lp.screenBrightness = 1.0f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(lp);

        // Example: a 1080x1920 screen gives 2,073,600, the divisor for the decode sample size.
        screenArea = getResources().getDisplayMetrics().heightPixels
                * getResources().getDisplayMetrics().widthPixels;
        setContentView(R.layout.activity_image_viewer);

        handler = new ViewerHandler(this);

        settings.prepareDirectories();

        System.gc();
        System.gc();

        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int arg) {
                // On this one device the sensor angle is shifted by 270 degrees before the
                // thresholds are applied.
                if (Build.DEVICE.equalsIgnoreCase("lt03wifikx")) {
                    arg = (arg + 270) % 360;
                }

                int newOrientation = orientation;

                // The gap between the two ranges keeps the layout from flipping back and forth:
                // from upright, 280 turns it, but once turned, 300 keeps it turned and only below
                // 40 or above 320 returns it.
                if (orientation == 0) {
                    if ((arg < 40) || (arg > 320)) {
                        newOrientation = 1;
                    }
                } else {
                    if ((arg > 230) && (arg < 310)) {
                        newOrientation = 0;
                    }
                }

                if (orientation != newOrientation) {
                    orientation = newOrientation;
                    applyRotation(newOrientation);
                }

                orientation = newOrientation;
                // Also published through the static MagnifierHelper.orientation.
                MagnifierHelper.orientation = newOrientation;
            }
        };
        // 生成缩略图
        ThumbnailTask.startGeneration(MagnifierHelper.rootDir,
                MagnifierHelper.thumbnailDir);

        // A null list shows the no-photo image and leaves gallery and adapter null, which the
        // click handler treats as an empty gallery.
        fileNames = HImageUtils.listImageNames(MagnifierHelper.rootDir);
        if (fileNames == null) {
            findViewById(R.id.imgNoPhoto)
                    .setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.imgNoPhoto)
                    .setVisibility(View.INVISIBLE);
        }
        mainLayout = findViewById(R.id.layoutMain);
        imageView = findViewById(R.id.imgViewer);
        if (fileNames != null) {
            gallery = findViewById(R.id.gallery);
            adapter = new ImageAdapter(CozyImgViewer.this);
            gallery.setAdapter(adapter);
            gallery.setOnItemSelectedListener(CozyImgViewer.this);
        }

        buttonFrame = findViewById(R.id.LayoutBtnFrame);
        LinearLayout buttonLayout = findViewById(R.id.LayoutBtn);

        deleteButton = findViewById(R.id.BtnDelete);
        shareButton = findViewById(R.id.BtnShare);
        effectButton = findViewById(R.id.BtnEffect);
        saveButton = findViewById(R.id.BtnSave);

        if (MagnifierHelper.forLvp) {
            saveButton.setImageResource(R.drawable.img_btn_save_w);
            saveButton.setBackgroundColor(0xff202020);
            findViewById(R.id.LayoutBtnSave)
                    .setBackgroundColor(0xff202020);
            findViewById(R.id.LayoutBtnEffect)
                    .setBackgroundColor(0xff202020);
            if (gallery != null) {
                gallery.setBackgroundColor(0xff404040);
            }
        } else {
            saveButton.setImageResource(R.drawable.img_btn_save_b);
            saveButton.setBackgroundColor(0xffe0e0e0);
            findViewById(R.id.LayoutBtnSave)
                    .setBackgroundColor(0xffe0e0e0);
            findViewById(R.id.LayoutBtnEffect)
                    .setBackgroundColor(0xffe0e0e0);
            if (gallery != null) {
                gallery.setBackgroundColor(0xffa0a0a0);
            }
        }

        brightnessBar = findViewById(R.id.sbarBrightness);
        contrastBar = findViewById(R.id.sbarContrast);

        // API 19 and below draw the viewer and main layout in software layers.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mainLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        deleteButton.setOnClickListener(buttonClickListener);
        shareButton.setOnClickListener(buttonClickListener);
        effectButton.setOnClickListener(buttonClickListener);
        saveButton.setOnClickListener(buttonClickListener);

        deleteButton.setOnTouchListener(buttonTouchListener);
        shareButton.setOnTouchListener(buttonTouchListener);
        effectButton.setOnTouchListener(buttonTouchListener);
        saveButton.setOnTouchListener(buttonTouchListener);

        thumbWidth = MagnifierHelper.dpToPx(context, 50);
        thumbHeight = thumbWidth;

        // The zoom, double-tap and swipe callbacks come back as handler messages 2, 7 and the four
        // swipe codes.
        if (imageController == null) {
            imageController = new ZoomController(this, imageView);
            imageController.setZoomListener(handler, 2);
            imageController.setDoubleTapListener(handler, 7);
            imageController.setSwipeListener(handler,
                                            101,
                                            102,
                                            104,
                                            103);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The controller is cleared and dropped here; onResume builds a new one if it is null.
        if (imageController != null) {
            imageController.clearSafely();
            imageController = null;
        }
        // The static decoded source is recycled so that it does not outlive the activity.
        if (decodedBitmap != null) {
            decodedBitmap.recycle();
            decodedBitmap = null;
        }
        orientationListener = null;
    }

    /**
     * Supplies square gallery thumbnails for fileNames by position; item and id are both the
     * position.
     */
    public class ImageAdapter extends BaseAdapter {

        private Context context;

        public ImageAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            // Requires fileNames to be non-null, which holds wherever the adapter is created.
            return fileNames.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BitmapImageView bitmapView;
            // Reuses the recycled view when the gallery passes one in.
            if (convertView == null) {
                bitmapView = new BitmapImageView(context);
            } else {
                bitmapView = (BitmapImageView) convertView;
            }

            try {
                // Fast ThumbNail Creation
                bitmapView.setContentDescription(fileNames.get(position) + " file");

                // Prefers the stored thumbnail; when no thumbnail bitmap results, decodes the
                // original at half size and crops that instead.
                Bitmap bm = BitmapFactory.decodeFile(MagnifierHelper.thumbnailDir + "/"
                                + fileNames.get(position));
                Bitmap tbm = ThumbnailUtils.extractThumbnail(bm, thumbWidth,
                        thumbHeight);
                if (tbm == null) {
                    BitmapFactory.Options bo = new BitmapFactory.Options();
                    bo.inSampleSize = 2;
                    Bitmap obm = BitmapFactory.decodeFile(MagnifierHelper.rootDir + "/"
                                    + fileNames.get(position), bo);
                    tbm = ThumbnailUtils.extractThumbnail(obm, thumbWidth,
                            thumbHeight);
                }

                // Any decode error, including running out of memory, leaves the view without a new
                // bitmap.
                bitmapView.setBitmapWithFade(tbm, true);
            } catch (Throwable e) {
                // Cannot load image
            }
            return bitmapView;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes the viewer when released; other keys are not handled here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: // 返回键被按下 
                finish(); 
                return true;
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {
        super.onPause();
        // 恢复默认异常处理器
        if (defaultExceptionHandler != null) {
            // Puts back the handler that was saved in onResume.
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
        }

        orientationListener.disable();
        if (finishing) {
            System.exit(1);
        }
        // Unless a share is in progress, stops the loader and waits for it at most 300 × 10 ms,
        // about 3 s.
        if (!skipReload) {
            int i = 0;
            running = false;
            if (loaderThread != null) {
                while ((i < 300) && loaderThread.isAlive()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    i++;
                }
            }
        }
    }

    @Override
    protected void onResume() { // 当屏幕从关闭状态变为主亮状态时，或本页面被其他页面遮盖在之后又转为显示时调用（此时页面变为可见）
        super.onResume();

        // 安装崩溃处理器
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler saved here is the one onPause restores.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        // Only the first resume in the process resets the zoom.
        if (firstRun) {
            firstRun = false;
            zoomLevel = 100;
        }

        if (finishing) {
            return;
        }

        if (imageController == null) {
            imageController = new ZoomController(this, imageView);
            imageController.setZoomListener(handler, 2);
        }

        orientationListener.enable();

        if (!skipReload) {
            // Reattaches the adapter and selects the remembered file, which fires onItemSelected
            // and sets currentPath.
            if (settings.selectedFileName.length() > 0) {
                gallery.setAdapter(adapter);
                gallery.setSelection(indexOfFile(settings.selectedFileName));
            }

            // An empty loadedPath makes the new loader decode currentPath on its first pass.
            loadedPath = "";
            loaderThread = new LoaderThread();
            loaderThread.setDaemon(true);
            // Set before the start, so a pause that comes before the thread runs still stops it.
            running = true;
            loaderThread.start();

            effectMode = 0;
            applyEffect(effectMode);
        } else {
            // Coming back from sharing: the loader is still running, so only the flag is cleared.
            skipReload = false;
        }
        // Applies the helper's stored screen brightness and turns the buttons to the current
        // orientation without animation.
        MagnifierHelper.setBrightnessLevel(this, MagnifierHelper.screenBrightness);
        applyRotationAnimated(orientation, false);

        // 启动空相册检测
        handler.sendEmptyMessageDelayed(3, 1000);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Without the helper there is nowhere to record the selection.
        if (settings == null) {
            return;
        }
        try {
            // Records the file name for delete and save, and sets the path that the loader polls.
            settings.selectedFileName = fileNames.get(position);
            currentPath = MagnifierHelper.rootDir + "/"
                    + fileNames.get(position);
            currentIndex = position;
        } catch (NullPointerException ex) {
            settings.selectedFileName = "";
            currentPath = "";
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
