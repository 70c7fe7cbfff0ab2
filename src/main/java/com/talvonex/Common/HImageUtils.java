/*
 * Bitmap helpers: native filters from a JNI library, brightness and contrast through a color
 * matrix, center crop and zoom, rotation, a 5x5 RenderScript sharpen, listing image files, and
 * saving a JPEG with a 200x200 thumbnail before asking the media scanner to index it. Most methods
 * return a new bitmap and leave the input alone. sharpen with newFlag false writes into the input
 * instead.
 */
package com.talvonex.Common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicConvolve5x5;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

@SuppressLint("DefaultLocale")
public class HImageUtils {
	static {
		try {
			System.loadLibrary("yuv2rgb");
		} catch (Throwable e) {

		}
	}

	public native static void GRAY(Bitmap bmp);
	public native static void INVERT(Bitmap bmp);
	public native static void SEPIA(Bitmap bmp);
	public native static Bitmap BmpRotateLeft(Bitmap bmp);

	public static Bitmap adjustBrightnessContrast(Bitmap bmp, float contrast, int brightness) {
		Log.d("hantor", "CONTRAST : " + contrast +  "  BRIGHTNESS : " + brightness);
		// Contrast is floored at 0.2, and brightness is added unclamped to each RGB channel while
		// alpha passes through. For example, contrast 1.5 and brightness 20 map a channel value of
		// 100 to 170, and results are clamped to 255.
		if (contrast < 0.2f) contrast = 0.2f;
		ColorMatrix cm = new ColorMatrix(new float[]{
				contrast, 0.0f, 0.0f, 0.0f, brightness,
				0.0f, contrast, 0.0f, 0.0f, brightness,
				0.0f,   0.0f, contrast, 0.0f, brightness,
				0.0f,   0.0f, 0.0f, 1.0f, 0.0f
		});
		if(bmp == null) return null;

		Bitmap ret = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());

		Canvas canvas = new Canvas(ret);

		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		canvas.drawBitmap(bmp, 0, 0, paint);

		return ret;
	}

	public static Bitmap cropCenter(Bitmap bmp, int width, int height) {
		int dw = bmp.getWidth();
		int dh = bmp.getHeight();

		// Offsets center the window. For example, a 1000x800 bitmap cropped to 600x400 starts at
		// (200,200). A window larger than the source gives negative offsets, and createBitmap
		// throws.
		int x = (dw - width) / 2;
		int y = (dh - height) / 2;
		return Bitmap.createBitmap(bmp, x, y, width, height);
	}

	public static ArrayList<String> listImageNames(String path) {
		String[] items = new File(path).list();
		ArrayList<String> itemL = null;
		if(items != null) {
			// Reverse lexicographic order, so "b.jpg" comes before "a.jpg".
			if(items.length > 1) Arrays.sort(items, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return b.compareTo(a);
				}
			});
			itemL = new ArrayList(Arrays.asList(items));
			ArrayList<String> rmL = new ArrayList<String>();
			for(String sp : itemL) {
				// Matching is by suffix only and ignores case, so "photo.jpeg" is dropped while a
				// name like "xpng" is kept.
				String upper = sp.toUpperCase();
				if(!upper.endsWith("JPG") && !upper.endsWith("GIF") && !upper.endsWith("PNG"))
					rmL.add(sp);
			}
			// Removals are collected first because removing inside the loop above would throw
			// ConcurrentModificationException.
			for(String sp : rmL) {
				try {
					itemL.remove(itemL.indexOf(sp));
				} catch (Exception e) {
				}
			}
			// Callers get null both for a missing or unreadable directory and when no image names
			// remain, never an empty list.
			if(itemL.size() == 0) itemL = null;
		}
		return itemL;
	}

	public static Bitmap zoomCenter(Bitmap bmp, int ratio) {
		if(bmp == null) return null;
		// ratio is a percentage. At 200 the central half of each side is cropped and scaled back
		// to full size. A ratio below 100 asks for a crop larger than the bitmap, and 0 divides by
		// zero.
		return Bitmap.createScaledBitmap(cropCenter(bmp, (bmp.getWidth() * 100) / ratio, (bmp.getHeight() * 100) / ratio), bmp.getWidth(), bmp.getHeight(), false);
	}

	/**
	 * After recycling, the view still holds the drawable, so it must be given a new image before
	 * it draws again.
	 */
	public static void recycleImage(ImageView iv) {
		if(iv == null) return;
		Drawable d = iv.getDrawable();
		if (d != null) {
			if (d instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable)d).getBitmap();
				if(b != null) b.recycle();
			}
			d.setCallback(null);
		}
	}

	public static void  scanMediaFile(Context cxt, String fileName) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(new File(fileName));
		Log.i("hantor", "Scanned uri  = " + uri);
		intent.setData(uri);
		// The intent is still built when cxt is null; only the broadcast is skipped.
		if(cxt != null) cxt.sendBroadcast(intent);
	}

	public static Bitmap rotateBitmap(Bitmap src, int degree) {
		Bitmap dstBmp = null;
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			// Degree 0 makes a plain ARGB_8888 copy, and any other angle rotates with filtering.
			// Any Throwable, such as running out of memory, leaves the result null.
			if(degree == 0) dstBmp = src.copy(Bitmap.Config.ARGB_8888, false);
			else dstBmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		} catch (Throwable e) {
			System.gc();
			System.gc();
		}
		return dstBmp;
	}
	/**
	 * The full image and its thumbnail share one file name in two directories, both as JPEG at
	 * quality 100. Only the full image is scanned. If the thumbnail write fails, the method
	 * returns false even though the full image was already written.
	 */
	public static boolean saveImageWithThumbnail(Context cxt, String fileName, String imgDir, String thumbDir, Bitmap bmp) {
		String imgSaveFile = imgDir + "/" + fileName;
		String thumbSaveFile = thumbDir + "/" + fileName;
		if(bmp == null) return false;



		File file = new File(imgSaveFile);
		try (FileOutputStream fos = new FileOutputStream(file )) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		}
		catch (Exception e) {
			return false;
		}
		scanMediaFile(cxt, imgSaveFile);

		// extractThumbnail scales and center-crops to exactly 200x200.
		Bitmap ret = ThumbnailUtils.extractThumbnail(bmp, 200, 200);
		file = new File(thumbSaveFile);
		try (FileOutputStream fos = new FileOutputStream(file )) {
			ret.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}

	public static Bitmap sharpen(Context cxt, Bitmap bmp, float coe, boolean newFlag) {
		Bitmap outBitmap = null;
		if(newFlag) {
			// When newFlag is false, the input itself receives the output, so it must be mutable
			// for copyTo. Input data is always read from bmp.
			outBitmap = bmp.copy(bmp.getConfig(), true);
		} else {
			outBitmap = bmp;
		}
		if(outBitmap == null) return null;
		RenderScript rs = RenderScript.create(cxt);
		Allocation inData = Allocation.createFromBitmap(rs, bmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		Allocation outData = Allocation.createTyped(rs, inData.getType());

		ScriptIntrinsicConvolve5x5 convolutionObj = ScriptIntrinsicConvolve5x5.create(rs, Element.U8_4(rs));
		// The kernel weights sum to 8, so coe 8 keeps overall brightness, a smaller coe brightens
		// the result, and coe 0 gives infinite weights.
		float coeThis[] = new float[]{-1, -1, -1, -1, -1, -1, 2, 2, 2, -1, -1, 2, 8, 2, -1, -1, 2, 2, 2, -1, -1, -1, -1, -1, -1};
		for(int ii = 0; ii < 25; ii++) {
			coeThis[ii] = coeThis[ii] / coe;
		}
		convolutionObj.setCoefficients(coeThis);
		convolutionObj.setInput(inData);
		convolutionObj.forEach(outData);

		outData.copyTo(outBitmap);
		rs.destroy();
		inData.destroy();
		outData.destroy();
		convolutionObj.destroy();
		return outBitmap;
	}
}
