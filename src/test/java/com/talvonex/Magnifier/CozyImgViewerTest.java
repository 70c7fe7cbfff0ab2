/*
 * Robolectric tests of the CozyImgViewer activity against the picture folders named by
 * MagnifierHelper.rootDir and thumbnailDir. Each test empties both folders, writes solid-colour
 * pictures and builds the activity. It then drives the activity through clicks, handler messages,
 * key events, seek bars or orientation changes. Loading, effects and thumbnails finish on other
 * threads, so waitUntil polls while idling the main looper, and popup dialogs are reached through
 * MagnifierHelper.popup. Teardown dismisses any popup, runs the activity down to destroy and
 * releases the MagnifierHelper instance.
 */
package com.talvonex.Magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CozyImgViewerTest {
    /**
     * These are fixed static locations shared by every test, which is why each test clears them
     * first.
     */
    File root = new File(MagnifierHelper.rootDir);
    File thumbs = new File(MagnifierHelper.thumbnailDir);
    ActivityController<CozyImgViewer> controller;
    CozyImgViewer viewer;

    @Before
    public void clearFolder() {
        // listFiles returns null when a folder is missing, and that case is treated as having no
        // files.
        File[] files = thumbs.listFiles();
        for (File f : files == null ? new File[0] : files) f.delete();
        files = root.listFiles();
        for (File f : files == null ? new File[0] : files) f.delete();
        // Recreates the thumbnail folder in case it did not exist.
        thumbs.mkdirs();
    }

    @After
    public void stop() {
        MagnifierHelper.dismissPopup();
        // controller stays null in any test that never opened the activity.
        if (controller != null) controller.pause().stop().destroy();
        // Releases the shared helper so its state does not carry into the next test.
        MagnifierHelper.getInstance(null).release();
    }

    static void picture(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Names ending in png are written as PNG and all others as JPEG, each 40x30 in one
            // colour.
            bitmap.compress(file.getName().endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    static void waitUntil(BooleanSupplier condition) throws Exception {
        // Up to 250 polls 20 ms apart, about five seconds, each idling the main looper so results
        // posted from worker threads get delivered; the final assert fails the test on timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    void open(String... names) throws Exception {
        int color = 0xff204080;
        // The colour grows by 0x202020 before each use, so the first file is 0xff4060a0 with red
        // 64, the second has red 96 and the third red 128.
        for (String name : names) picture(new File(root, name), color += 0x202020);
        controller = Robolectric.buildActivity(CozyImgViewer.class).setup();
        viewer = controller.get();
    }

    void openLoaded(String... names) throws Exception {
        open(names);
        // A drawable on the image view means the first picture has finished loading.
        waitUntil(() -> viewer.imageView.getDrawable() != null);
    }

    int shownRed() {
        // Reads red at one interior pixel of the shown bitmap; since every picture is solid, any
        // pixel stands for the whole image.
        return Color.red(viewer.currentBitmap.getPixel(5, 5));
    }

    void click(int id) {
        viewer.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void popupButton(int id) {
        assertTrue(MagnifierHelper.popup.isShowing());
        MagnifierHelper.popup.getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensPicturesNewestFirstWithThumbnails() throws Exception {
        // An orphan thumbnail and a non-picture file check that startup prunes and filters.
        picture(new File(thumbs, "gone.jpg"), Color.RED);
        new File(root, "notes.txt").createNewFile();
        openLoaded("20240101.jpg", "20250101.png");
        // Names sort descending, newest first, and the first one becomes the current picture.
        assertEquals(Arrays.asList("20250101.png", "20240101.jpg"), viewer.fileNames);
        assertEquals(2, viewer.gallery.getCount());
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.imgNoPhoto).getVisibility());
        assertEquals(new File(root, "20250101.png").getPath(), viewer.currentPath);
        waitUntil(() -> new File(thumbs, "20240101.jpg").exists() && new File(thumbs, "20250101.png").exists());
        waitUntil(() -> !new File(thumbs, "gone.jpg").exists());
        assertFalse(new File(thumbs, "notes.txt").exists());
        // Both pictures get thumbnails, the orphan is deleted, the text file gets none, and the
        // thumbnail folder gets a .nomedia marker.
        assertTrue(new File(thumbs, ".nomedia").exists());
    }

    @Test
    public void emptyFolderShowsNoPhotoThenWarningWhoseOkCloses() throws Exception {
        open();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imgNoPhoto).getVisibility());
        // With no pictures, the effect button raises the empty-gallery warning instead of applying
        // an effect.
        click(R.id.BtnEffect);
        assertEquals(viewer.getString(R.string.strEmptyGallery),
                ((android.widget.TextView) MagnifierHelper.popup.getContentView().findViewById(R.id.popupMessage)).getText().toString());
        // The warning offers only OK, and OK finishes the activity.
        assertEquals(View.GONE, MagnifierHelper.popup.getContentView().findViewById(R.id.popupCancel).getVisibility());
        popupButton(R.id.popupOk);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void swipesAndPicksBrowseAndStopAtEitherEnd() throws Exception {
        open("a.jpg", "b.jpg", "c.jpg");
        // Codes 102 and 103 step to the next, older picture and 101 and 104 to the previous one.
        // Starting at 0 the index goes 1, 2, stays at 2, then back to 1, 0 and stays at 0.
        int[] codes = {102, 103, 102, 101, 104, 101};
        int[] expected = {1, 2, 2, 1, 0, 0};
        for (int i = 0; i < codes.length; i++) {
            viewer.handler.handleMessage(viewer.handler.obtainMessage(codes[i]));
            assertEquals(expected[i], viewer.currentIndex);
            assertEquals(new File(root, viewer.fileNames.get(expected[i])).getPath(), viewer.currentPath);
        }
        // Index 2 in the c, b, a order is a.jpg, so picking it must update both the remembered
        // file name and the current index.
        viewer.gallery.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a.jpg", viewer.settings.selectedFileName);
        assertEquals(2, viewer.currentIndex);
    }

    @Test
    public void doubleTapReloadsAtFullSizeAndZoomIsRead() throws Exception {
        openLoaded("a.jpg");
        // The picture is reloaded at 400 percent, and the zoom code 2 then makes the viewer read
        // that level back.
        viewer.imageController.loadCentered(viewer.currentBitmap, -2, 400, 80, 1600);
        viewer.handler.handleMessage(viewer.handler.obtainMessage(2));
        assertEquals(400, viewer.zoomLevel);
        // The double-tap code 7 resets both the viewer and the controller to 100 percent.
        viewer.handler.handleMessage(viewer.handler.obtainMessage(7));
        assertEquals(100, viewer.zoomLevel);
        assertEquals(100, viewer.imageController.getZoomPercent());
    }

    @Test
    public void brightnessAndContrastRedrawThePicture() throws Exception {
        openLoaded("a.jpg");
        int red = shownRed();
        // The seek bar redraws on a worker, so the result is awaited; a setting of 150 must raise
        // red by at least 45, capped at 255.
        viewer.brightnessBar.setProgress(150);
        waitUntil(() -> shownRed() >= Math.min(255, red + 45));
        viewer.brightnessBar.setProgress(100);
        // With brightness back at 100, contrast 50 should halve red, 64 to about 32, allowing 3
        // for JPEG error.
        viewer.contrastBar.setProgress(50);
        waitUntil(() -> Math.abs(shownRed() - red / 2) <= 3);
    }

    @Test
    public void effectButtonCyclesEffectsAndIcons() throws Exception {
        openLoaded("a.jpg");
        int red = shownRed();
        int[] icons = {R.drawable.img_btn_effect_negative, R.drawable.img_btn_effect_mono,
                R.drawable.img_btn_effect_sepia, R.drawable.img_btn_effect};
        for (int i = 0; i < 4; i++) {
            click(R.id.BtnEffect);
            // Each click advances effectMode modulo 4 and shows the icon of the mode reached:
            // negative, mono, sepia, then the plain icon back at mode 0.
            assertEquals((i + 1) % 4, viewer.effectMode);
            assertEquals(icons[i], shadowOf(((ImageButton) viewer.findViewById(R.id.BtnEffect)).getDrawable()).getCreatedFromResId());
            // After the first click the picture is inverted, so red 64 becomes about 191.
            if (i == 0) waitUntil(() -> Math.abs(shownRed() - (255 - red)) <= 2);
        }
        // After four clicks the mode wraps to 0 and the original colour returns.
        waitUntil(() -> shownRed() == red);
    }

    @Test
    public void saveWritesANewPictureWithThumbnailOrSaysItFailed() throws Exception {
        openLoaded("a.jpg");
        click(R.id.BtnSave);
        // The saved copy is the only .jpg besides the source, so its generated name can be found
        // without knowing it in advance.
        String[] names = root.list((dir, name) -> name.endsWith(".jpg") && !name.equals("a.jpg"));
        assertEquals(1, names.length);
        assertTrue(new File(thumbs, names[0]).exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(names[0]));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(viewer.getString(R.string.strSuccessSave)));
        // The new picture joins the gallery list.
        assertEquals(2, viewer.gallery.getCount());

        // running is cleared and 100 ms pass before currentBitmap is nulled; the save that follows
        // has no bitmap and must report strErrSave.
        viewer.running = false;
        Thread.sleep(100);
        viewer.currentBitmap = null;
        click(R.id.BtnSave);
        assertEquals(viewer.getString(R.string.strErrSave), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheShownPictureAsJpeg() throws Exception {
        openLoaded("a.jpg");
        click(R.id.BtnShare);
        // Sharing starts a chooser that wraps an ACTION_SEND of type image/jpeg.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must point at a nonempty file holding the shown picture.
        assertTrue(new File(stream.getPath()).length() > 0);
    }

    @Test
    public void deleteAsksThenRemovesFileThumbnailAndMediaRows() throws Exception {
        // Registers a media content provider whose rows can be inspected, so removal from the
        // media index can be checked.
        MediaStoreStandIn media = MediaStoreStandIn.register();
        openLoaded("a.jpg", "b.jpg");
        waitUntil(() -> new File(thumbs, "b.jpg").exists());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, new File(root, "b.jpg").getPath());
        // Adds an image row for b.jpg, the picture shown first, plus a thumbnail row pointing at
        // its id; deleting must remove both.
        String id = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row).getLastPathSegment();
        row = new ContentValues();
        row.put(MediaStore.Images.Thumbnails.IMAGE_ID, id);
        media.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, row);

        click(R.id.BtnDelete);
        // Cancel dismisses the question, clears MagnifierHelper.popup and leaves the file in
        // place.
        popupButton(R.id.popupCancel);
        assertNull(MagnifierHelper.popup);
        assertTrue(new File(root, "b.jpg").exists());

        click(R.id.BtnDelete);
        popupButton(R.id.popupOk);
        assertFalse(new File(root, "b.jpg").exists());
        assertFalse(new File(thumbs, "b.jpg").exists());
        assertTrue(media.rows.isEmpty());
        assertEquals(Arrays.asList("a.jpg"), viewer.fileNames);
        // After the delete only a.jpg remains, and the gallery selects index 0.
        assertEquals(0, viewer.gallery.getSelectedItemPosition());

        // Robolectric's file open makes a missing file, so the loader must be done with a.jpg.
        waitUntil(() -> viewer.loadedPath.equals(viewer.currentPath) && viewer.currentPath.endsWith("a.jpg"));
        click(R.id.BtnDelete);
        popupButton(R.id.popupOk);
        // Deleting the last picture is followed, within a second, by the empty-gallery warning,
        // whose OK finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        popupButton(R.id.popupOk);
        assertTrue(viewer.isFinishing());
        // The next visit finds the folder empty and nothing selected.
        controller.pause().stop().destroy();
        // A new activity on the now empty folder shows the no-photo image.
        open();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.imgNoPhoto).getVisibility());
    }

    @Test
    public void deleteWithNothingSelectedSaysSo() throws Exception {
        open("a.jpg");
        // An empty current path means nothing is selected, so delete must toast strNoGallery and
        // show no popup.
        viewer.currentPath = "";
        click(R.id.BtnDelete);
        assertNull(MagnifierHelper.popup);
        assertEquals(viewer.getString(R.string.strNoGallery), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesAndCameraKeysAreSwallowed() throws Exception {
        open("a.jpg");
        // Camera and zoom keys are consumed, while ordinary keys are passed on.
        assertTrue(viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
        assertTrue(viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN)));
        assertFalse(viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(viewer.isFinishing());
        // Releasing Back finishes the activity.
        viewer.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void buttonsTurnWithTheDeviceWithHysteresis() throws Exception {
        open("a.jpg");
        // The same 200-degree reading gives 1 at first but stays 0 after 270, so the switch
        // depends on the previous orientation; 10 degrees then returns to 1.
        int[] angles = {200, 270, 200, 10};
        int[] expected = {1, 0, 0, 1};
        for (int i = 0; i < angles.length; i++) {
            viewer.orientationListener.onOrientationChanged(angles[i]);
            assertEquals(expected[i], MagnifierHelper.orientation);
            assertEquals(expected[i], viewer.orientation);
        }
        // Turning to 270 starts a rotation animation on BtnDelete. Sampled at 1000 ms, its matrix
        // must show a quarter turn.
        viewer.orientationListener.onOrientationChanged(270);
        android.view.animation.Transformation turned = new android.view.animation.Transformation();
        View delete = viewer.findViewById(R.id.BtnDelete);
        delete.getAnimation().initialize(10, 10, 10, 10);
        delete.getAnimation().setStartTime(0);
        delete.getAnimation().getTransformation(1000, turned);
        float[] m = new float[9];
        turned.getMatrix().getValues(m);
        assertEquals(1f, m[3], 0.001f); // sin 90
    }

    @Test
    public void crashHandlerReleasesTheHelperThenExits() throws Exception {
        // A no-op default handler goes in first, so the test can later check that the activity's
        // own handler is swapped back out.
        Thread.UncaughtExceptionHandler before = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(before);
        open("a.jpg");
        MagnifierHelper first = viewer.settings;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // This security manager permits everything except System.exit, which it turns into an
        // exception carrying the status, so the exit can be observed without stopping the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The activity's handler must release the helper, clear viewer.settings and exit with
            // status 0.
            handler.uncaughtException(Thread.currentThread(), new RuntimeException());
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertNull(viewer.settings);
        // getInstance now returns a different object, showing the old helper was dropped.
        assertTrue(first != MagnifierHelper.getInstance(RuntimeEnvironment.getApplication()));
        controller.pause();
        // Pausing the activity restores the earlier default handler.
        assertEquals(before, Thread.getDefaultUncaughtExceptionHandler());
    }
}
