/*
 * Holds app-wide state in statics and in one lazily created instance: folder paths under the
 * shared Pictures directory, orientation, brightness and the single open popup, plus the selected
 * file name on the instance. The static helpers keep no state of their own except showPopup and
 * dismissPopup, which share popup: showing a new one first dismisses the old one, whose dismiss
 * listener posts its answer to its own handler and clears popup. applyFilter copies a bitmap
 * before changing it, and shareImage writes a bitmap to the cache and offers it through a chooser.
 */
package com.talvonex.Magnifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talvonex.Common.HImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's shared state and the helpers that its screens call: the picture folders, the selected
 * picture, the device orientation, popups, toasts, effects and sharing.
 */
public class MagnifierHelper {
    /**
     * Created by getInstance and cleared by release; code that kept the old instance still holds
     * it after release.
     */
    static MagnifierHelper instance = null;

    /**
     * A subfolder of the shared Pictures directory.
     */
    public static String rootDir = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "CozyMag").getPath();
    // Hidden inside rootDir, so listings of rootDir skip it and it holds .nomedia.
    public static String thumbnailDir = rootDir + "/.thumbnails";

    public static int orientation = 1;
    public static boolean forLvp = false;
    public static float screenBrightness = 1.0f;

    static PopupWindow popup = null;

    // The file name of the picture selected in the viewer.
    public String selectedFileName = "";

    /**
     * The context is not used; synchronized so two threads calling at once get the same instance.
     */
    public static synchronized MagnifierHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MagnifierHelper();
        }
        return instance;
    }

    public void release() {
        // Clearing both lets the next getInstance start with a fresh object.
        selectedFileName = "";
        instance = null;
    }

    public void prepareDirectories() {
        // mkdirs also creates rootDir, as thumbnailDir lies inside it, and does nothing when both
        // exist.
        new File(thumbnailDir).mkdirs();
        try {
            // createNewFile returns false when the file already exists, so calling this again does
            // no harm; any failure is ignored.
            new File(thumbnailDir, ".nomedia").createNewFile();
        } catch (Exception e) {
        }
    }

    public static void setBrightnessLevel(Activity activity, float value) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Affects only this activity's window: 0 to 1 sets a level, and a negative value such as
        // -1 hands control back to the system setting.
        lp.screenBrightness = value;
        activity.getWindow().setAttributes(lp);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to whole pixels: 300 dp at density 2.625 is 787.5, so 788.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Turns the view to 90 degrees in orientation 0 and to 0 otherwise, keeping the angle after the
     * animation as the press animation of the viewer's buttons does.
     */
    public static void animateRotation(View view, int orientation, boolean animated) {
        float angle = (orientation == 0) ? 90 : 0;
        // Animated, the turn starts from the other angle: orientation 0 goes 0 to 90 and any other
        // goes 90 to 0. Not animated, from equals angle and the duration is 0, so the view jumps
        // there.
        float from = animated ? 90 - angle : angle;
        RotateAnimation rotation = new RotateAnimation(from, angle,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(animated ? 300 : 0);
        // Without fill after, the view would return to 0 degrees once the animation ended.
        rotation.setFillAfter(true);
        view.startAnimation(rotation);
    }

    /**
     * One popup at a time over parent. OK sends okWhat and Cancel sends cancelWhat to handler;
     * closing it any other way sends dismissWhat. With single, only the OK button shows.
     */
    public static void showPopup(View parent, Bitmap icon, String message, final Handler handler,
                                 final int okWhat, final int cancelWhat, final int dismissWhat,
                                 boolean single) {
        // Dismissing the old popup first runs its listener, so its handler gets its own answer
        // before the new popup appears.
        dismissPopup();
        View content = LayoutInflater.from(parent.getContext()).inflate(R.layout.popup_message, null);
        ((ImageView) content.findViewById(R.id.popupIcon)).setImageBitmap(icon);
        ((TextView) content.findViewById(R.id.popupMessage)).setText(message);

        // 300 dp wide; the true argument makes it focusable, so it receives key events such as
        // back.
        final PopupWindow window = new PopupWindow(content,
                dpToPx(parent.getContext(), 300), WindowManager.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0xff303030));
        window.setOutsideTouchable(true);
        // An array so the click listeners can change the answer the dismiss listener later sends;
        // it stays dismissWhat unless OK or Cancel was pressed.
        final int[] answer = {dismissWhat};
        content.findViewById(R.id.popupOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer[0] = okWhat;
                window.dismiss();
            }
        });
        View cancel = content.findViewById(R.id.popupCancel);
        cancel.setVisibility(single ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer[0] = cancelWhat;
                window.dismiss();
            }
        });
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Clears popup only if no newer popup has taken its place.
                if (popup == window) {
                    popup = null;
                }
                // Every way of closing ends here, so each popup sends exactly one message; handler
                // must not be null.
                handler.sendEmptyMessage(answer[0]);
            }
        });
        popup = window;
        window.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public static void dismissPopup() {
        if (popup != null) {
            // popup is reset by the dismiss listener, not here.
            popup.dismiss();
        }
    }

    /**
     * 0 none, 1 negative, 2 mono, 3 sepia. The source stays untouched; null when the effect fails.
     */
    public static Bitmap applyFilter(Bitmap source, int effectMode) {
        if (effectMode == 0) {
            // Mode 0 hands back the very same object; every other mode returns a new mutable
            // ARGB_8888 copy, and an unknown mode returns that copy unchanged.
            return source;
        }
        try {
            Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
            switch (effectMode) {
                case 1:
                    HImageUtils.INVERT(result);
                    break;
                case 2:
                    HImageUtils.GRAY(result);
                    break;
                case 3:
                    HImageUtils.SEPIA(result);
                    break;
                default:
                    break;
            }
            return result;
        } catch (Throwable e) {
            // Catching Throwable also covers running out of memory during the copy.
            return null;
        }
    }

    /**
     * Writes the picture as shown to a JPEG file and offers it to other apps.
     */
    public static void shareImage(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // A fixed name in the external cache, so each share overwrites the last file.
        File file = new File(context.getExternalCacheDir(), "share.jpg");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100, the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // With a null title the system uses its default chooser title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static String newImageFileName() {
        // A timestamp to the millisecond, with Locale.US so the digits stay ASCII in any locale;
        // two calls in the same millisecond give the same name.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
    }
}
