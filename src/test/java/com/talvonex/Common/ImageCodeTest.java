/*
 * Robolectric tests, drawing in native graphics mode so real pixels can be read back, for the
 * shared image helpers: HImageUtils effects, brightness and contrast, crop, zoom and rotation,
 * picture listing and save-with-thumbnail, ThumbnailTask's background thumbnail sync, HGallery's
 * fling cap, AesCipher decryption, AudioMuter and TimeStamp. Each test builds its input with
 * filled or writeJpeg, calls the code under test and checks exact pixel values, sizes or files.
 * File tests work in a TemporaryFolder, so each starts from empty directories that JUnit deletes
 * afterwards.
 */
package com.talvonex.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Scroller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCodeTest {
    /**
     * Gives each test its own directory tree; folder.newFolder() hands out empty image and
     * thumbnail directories per case.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The save, broadcast and audio calls need this application context.
     */
    Context context = RuntimeEnvironment.getApplication();

    /**
     * One solid colour in ARGB_8888, so every pixel has a known value and any point can be
     * sampled.
     */
    static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Quality 100 JPEG on disk gives ThumbnailTask a real, decodable picture to work from.
     */
    static void writeJpeg(File file, Bitmap bitmap) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Test
    public void nativeEffectsKeepAlphaAndRotationTurnsLeft() {
        // Alpha 128 must survive inversion while only RGB flips: 255-100=155, 255-50=205,
        // 255-20=235.
        Bitmap bitmap = filled(1, 1, Color.argb(128, 100, 50, 20));
        HImageUtils.INVERT(bitmap);
        assertEquals(Color.argb(128, 155, 205, 235), bitmap.getPixel(0, 0));

        bitmap = filled(1, 1, Color.rgb(100, 50, 20));
        // The weighted sum is 29.9 + 29.35 + 2.28 = 61.53, and the expected 61 shows the fraction
        // is dropped, not rounded up to 62.
        HImageUtils.GRAY(bitmap);
        assertEquals(Color.rgb(61, 61, 61), bitmap.getPixel(0, 0)); // 0.299 r + 0.587 g + 0.114 b

        bitmap = filled(1, 1, Color.rgb(200, 200, 200));
        HImageUtils.SEPIA(bitmap);
        // Red is expected at the 255 ceiling for this grey input, while green and blue land inside
        // the range at 240 and 187.
        assertEquals(Color.rgb(255, 240, 187), bitmap.getPixel(0, 0));

        bitmap = filled(3, 2, Color.BLACK);
        // Marker pixels in opposite corners let the test tell a left turn from a right turn or a
        // flip.
        bitmap.setPixel(2, 0, Color.RED);
        bitmap.setPixel(0, 1, Color.BLUE);
        Bitmap left = HImageUtils.BmpRotateLeft(bitmap);
        assertEquals(2, left.getWidth());
        assertEquals(3, left.getHeight());
        // A left turn maps (x, y) to (y, width-1-x): red at (2,0) goes to (0,0), and blue at (0,1)
        // goes to (1,2) in the 2-wide, 3-tall result.
        assertEquals(Color.RED, left.getPixel(0, 0));
        assertEquals(Color.BLUE, left.getPixel(1, 2));
    }

    @Test
    public void brightnessContrastCropZoomAndRotate() {
        // Contrast multiplies first and brightness is added after: 100*1.5+10=160, 50*1.5+10=85,
        // 20*1.5+10=40.
        Bitmap adjusted = HImageUtils.adjustBrightnessContrast(filled(2, 2, Color.rgb(100, 50, 20)), 1.5f, 10);
        assertEquals(Color.rgb(160, 85, 40), adjusted.getPixel(0, 0));
        // Contrast below 0.2 is held at 0.2.
        adjusted = HImageUtils.adjustBrightnessContrast(filled(2, 2, Color.rgb(100, 50, 20)), 0f, 0);
        // Contrast is held at 0.2 and no brightness is added, so 100, 50, 20 become 20, 10, 4.
        assertEquals(Color.rgb(20, 10, 4), adjusted.getPixel(0, 0));
        assertNull(HImageUtils.adjustBrightnessContrast(null, 1f, 0));

        Bitmap framed = filled(8, 8, Color.BLACK);
        // A 4x4 green square sits centred in a black 8x8 frame, so pixels from the middle are
        // green and pixels from the edge are black.
        for (int x = 2; x < 6; x++) for (int y = 2; y < 6; y++) framed.setPixel(x, y, Color.GREEN);
        assertEquals(4, HImageUtils.cropCenter(framed, 4, 4).getWidth());
        // The centred 4x4 crop starts at (2,2), exactly the green square's corner.
        assertEquals(Color.GREEN, HImageUtils.cropCenter(framed, 4, 4).getPixel(0, 0));
        // A 200 percent zoom keeps the 8x8 size but shows only the middle half, so even the
        // top-left pixel is green.
        Bitmap zoomed = HImageUtils.zoomCenter(framed, 200);
        assertEquals(8, zoomed.getWidth());
        assertEquals(Color.GREEN, zoomed.getPixel(0, 0));
        assertNull(HImageUtils.zoomCenter(null, 200));

        // A quarter turn swaps the sides: 4x2 becomes 2x4.
        Bitmap turned = HImageUtils.rotateBitmap(filled(4, 2, Color.RED), 90);
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
    }

    @Test
    public void listingKeepsPicturesNewestNameFirst() throws Exception {
        File dir = folder.newFolder();
        // An empty directory yields null, not an empty list, the same as the missing directory
        // below.
        assertNull(HImageUtils.listImageNames(dir.getPath()));
        for (String name : new String[]{"b.JPG", "a.png", "c.gif", "d.txt"}) new File(dir, name).createNewFile();
        // Only picture extensions count, in any letter case, and names sort descending, so d.txt
        // is dropped and c comes before b before a.
        assertEquals(Arrays.asList("c.gif", "b.JPG", "a.png"), HImageUtils.listImageNames(dir.getPath()));
        assertNull(HImageUtils.listImageNames(new File(dir, "missing").getPath()));
    }

    @Test
    public void saveWritesPictureAndThumbnailAndScansIt() throws Exception {
        File images = folder.newFolder();
        File thumbs = folder.newFolder();
        assertTrue(HImageUtils.saveImageWithThumbnail(context, "x.jpg", images.getPath(), thumbs.getPath(), filled(400, 300, Color.RED)));
        assertEquals(400, BitmapFactory.decodeFile(images + "/x.jpg").getWidth());
        // The thumbnail comes out 200 wide from the 400-wide picture.
        assertEquals(200, BitmapFactory.decodeFile(thumbs + "/x.jpg").getWidth());
        // Saving must broadcast a media-scanner request whose data path is the saved file, so the
        // picture is indexed.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(new File(images, "x.jpg").getPath(), scan.getData().getPath());

        // A null bitmap and a nonexistent target directory both return false instead of throwing.
        assertFalse(HImageUtils.saveImageWithThumbnail(context, "y.jpg", images.getPath(), thumbs.getPath(), null));
        assertFalse(HImageUtils.saveImageWithThumbnail(context, "y.jpg", images + "/missing", thumbs.getPath(), filled(4, 4, Color.RED)));

        Bitmap shown = filled(4, 4, Color.RED);
        ImageView view = new ImageView(context);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), shown));
        // recycleImage has to reach the bitmap inside the view's BitmapDrawable and recycle it.
        HImageUtils.recycleImage(view);
        assertTrue(shown.isRecycled());
    }

    @Test
    public void thumbnailTaskMakesMissingAndDeletesStaleThumbnails() throws Exception {
        File source = folder.newFolder();
        File thumbs = folder.newFolder();
        // The source folder holds one real 1000x500 picture, a zero-byte file and a dot-prefixed
        // one; the thumbnail folder holds a thumbnail with no source and the .nomedia marker.
        writeJpeg(new File(source, "big.jpg"), filled(1000, 500, Color.BLUE));
        new File(source, "empty.jpg").createNewFile();
        new File(source, ".hidden.jpg").createNewFile();
        writeJpeg(new File(thumbs, "stale.jpg"), filled(10, 10, Color.RED));
        new File(thumbs, ".nomedia").createNewFile();

        // The task runs on its own thread; join waits up to ten seconds so the assertions see its
        // finished work.
        ThumbnailTask.startGeneration(source.getPath(), thumbs.getPath());
        ThumbnailTask.instance.join(10000);
        // stale.jpg is removed because its source is absent, .nomedia stays, and only big.jpg gets
        // a thumbnail.
        assertArrayEquals(new String[]{".nomedia", "big.jpg"}, sorted(thumbs.list()));
        // The 1000-wide source yields a 100-wide thumbnail.
        assertEquals(100, BitmapFactory.decodeFile(thumbs + "/big.jpg").getWidth());
        // The zero-byte source is deleted outright, while the hidden file is left alone and not
        // thumbnailed.
        assertFalse(new File(source, "empty.jpg").exists());
        assertTrue(new File(source, ".hidden.jpg").exists());

        // An empty source folder leaves the thumbnails alone.
        File empty = folder.newFolder();
        ThumbnailTask.startGeneration(empty.getPath(), thumbs.getPath());
        ThumbnailTask.instance.join(10000);
        assertTrue(new File(thumbs, "big.jpg").exists());
    }

    static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    /**
     * Starts a horizontal fling and returns how many pixels the gallery's scroller plans to
     * travel.
     */
    static int flingDistance(HGallery gallery, float velocity) {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        gallery.onFling(event, event, velocity, 0);
        // The scroller lives inside HGallery's private fling runnable, so it is reached through
        // Robolectric's reflection helpers.
        Scroller scroller = ReflectionHelpers.getField(ReflectionHelpers.getField(gallery, "mFlingRunnable"), "mScroller");
        return Math.abs(scroller.getFinalX() - scroller.getStartX());
    }

    @Test
    public void galleryCapsFlingsAt8000() {
        HGallery gallery = new HGallery(context, null);
        gallery.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        // Velocities beyond 8000 in either direction must travel exactly as far as 8000 itself.
        assertEquals(flingDistance(gallery, 8000), flingDistance(gallery, 20000));
        assertEquals(flingDistance(gallery, -8000), flingDistance(gallery, -20000));
        // A slower fling travelling less shows distance still follows velocity below the cap, so
        // the equal results above come from the cap, not from a constant distance.
        assertTrue(flingDistance(gallery, 4000) < flingDistance(gallery, 8000));
    }

    @Test
    public void decryptMuteAndTimeStamp() throws Exception {
        byte[] key = "0123456789abcdef".getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Encryption uses the same mode, padding and AesCipher.iv that decrypt relies on, so only
        // the key differs between the two checks.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(AesCipher.iv));
        byte[] secret = cipher.doFinal("magnify".getBytes("UTF-8"));
        assertEquals("magnify", new String(AesCipher.decrypt(key, secret), "UTF-8"));
        // With a different key, decrypt returns null instead of throwing.
        assertNull(AesCipher.decrypt("fedcba9876543210".getBytes("UTF-8"), secret));

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioMuter.mute(context);
        // Muting is checked on the music stream.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        AudioMuter.unmute(context);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // formatNow must give a four-digit year followed by month, day, hour, minute and second,
        // with colons throughout and a space before the time.
        String now = new TimeStamp().formatNow();
        assertTrue(now, now.matches("\\d{4}:\\d{2}:\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        // The pattern accepts any two digits, so the month field is parsed and held to 1 through
        // 12.
        int month = Integer.parseInt(now.substring(5, 7));
        assertTrue(now, month >= 1 && month <= 12);
    }
}
