/*
 * run lists the source names in descending order, deletes thumbnails whose source name is gone
 * (except .nomedia), then calls createThumbnail for each non-hidden source without a thumbnail.
 * Thumbnails share their source's file name. The static running flag is set true when a run
 * starts; startGeneration clears it so the old task leaves its loops between files, joins that
 * task, then starts the next one.
 */
package com.talvonex.Common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A background thread that brings the thumbnail folder in line with the source folder. Each
 * startGeneration call stops the task in instance and replaces it with a new one.
 */
public class ThumbnailTask extends Thread
{
    /**
     * Task most recently started; startGeneration stops and joins it.
     */
    static ThumbnailTask instance = null;

    /**
     * Shared by all tasks and checked before each file in both loops of run.
     */
    static boolean running = false;

    String sourceDir;

    String thumbDir;

    public ThumbnailTask(String sourceDir, String cacheDir)
    {
        this.sourceDir = sourceDir;
        this.thumbDir = cacheDir;
    }

    public static void startGeneration(String sourceDir, String cacheDir)
    {
        // A task still running is stopped first, so two never work on the same files.
        if (instance != null)
        {
            running = false;
            try
            {
                // Blocks the caller until the old run returns, which happens after the file it is
                // working on.
                instance.join();
            }
            catch (InterruptedException e)
            {
                //
            }
        }
        instance = new ThumbnailTask(sourceDir, cacheDir);
        instance.start();
    }

    /**
     * 원본그림으로부터 미리보기화일을 만든다.
     * @param name  화일이름
     * @param sourceDir 원본그림이 들어있는 폴더
     * @param cacheDir  미리보기그림이 들어있는 폴더
     */
    public static boolean createThumbnail(String name, String sourceDir, String cacheDir)
    {
        Bitmap bitmap;

        try
        {
            BitmapFactory.Options option = new BitmapFactory.Options();

            File file = new File(sourceDir + "/" + name);
            // A zero-length source is deleted and gets no thumbnail.
            if ( file.length() == 0 )
            {
                file.delete();
                return false;
            }

            // The first decode reads only the dimensions, so no pixels are allocated.
            option.inJustDecodeBounds = true;
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;

            try
            {
            	BitmapFactory.decodeFile(sourceDir + "/" + name, option);
                int sourceWidth = option.outWidth;
                option = new BitmapFactory.Options();
                option.inJustDecodeBounds = false;
                // Width 4000 gives 40, which the decoder rounds down to the power of two 32, about
                // 125 pixels wide; widths under 200 give 1 or 0, and the decoder treats both as
                // full size.
                option.inSampleSize = sourceWidth / 100;
                bitmap = BitmapFactory.decodeFile(sourceDir + "/" + name, option);
            }
            catch (Throwable thb)
            {
            	System.gc();
                System.gc();
            	return false;
            }

            if (bitmap == null)
                return false;
        }
        catch (Exception ex)
        {
        	System.gc();
            System.gc();
           	return false;
        }

        // Scales and center-crops to exactly 100x100.
        Bitmap thumb =  ThumbnailUtils.extractThumbnail(bitmap, 100, 100);

        if (bitmap != null)
            bitmap.recycle();

        // Written as JPEG at quality 80 under the source's name, whatever the source's format.
        File thumbnailFile = new File(cacheDir + "/" + name);
        
        try (FileOutputStream fos = new FileOutputStream(thumbnailFile))
        {
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        }
        catch (Exception e)
        {
            return false;
        }
        
        return true;
    }

    public void run()
    {
        List<String> newfList = new ArrayList<String>();
        List<String> oldfList = new ArrayList<String>();

        running = true;

        String sourceFileNames[] = null;

        try
        {
            File dir = new File(sourceDir);

            if ( !dir.exists() )
                return;

            sourceFileNames = dir.list();

            // An empty source folder ends the run without pruning thumbnails.
            if (sourceFileNames.length < 1)
                return;

            // 화일이름의 역순으로 정렬한다.
            Arrays.sort(sourceFileNames, new Comparator<String>()
            {
                public int compare(String f1, String f2)
                {
                    return f2.compareTo(f1);
                }
            });
        }
        catch (Exception ex)
        {
            return;
        }

        for (String name : sourceFileNames)
        {
            newfList.add(name);
        }

        String thumbFileNames[] = null;

        File dir = new File(thumbDir);
        thumbFileNames = dir.list();
        // A missing thumbnail folder ends the run before any thumbnail is created.
        if (thumbFileNames == null)
            return;

        for (String name : thumbFileNames)
        {
            if (!running)       // Task가 중지되면 빨리끝낸다.
                break;

            // oldfList ends up holding the thumbnails whose source still exists.
            if (newfList.indexOf(name) > -1)
                oldfList.add(name);
            else if (!name.equalsIgnoreCase(".nomedia"))    // 이미 삭제된 화일에 대한 thumbnail이다. 삭제한다.
            {
                File file = new File(thumbDir + "/" + name);
                file.delete();
            }
        }

        // 미리보기가 없는 그림에 대하여 미리보기화일을 만든다.
        for (String name : sourceFileNames)
        {
            if (!running)
                break;

            // Names starting with a dot, such as .nomedia, get no thumbnail.
            if (name.startsWith("."))
                continue;

            if (oldfList.indexOf(name) < 0)
            {
                if (createThumbnail(name, sourceDir, thumbDir))
                {
                    Log.d("hantor", "Make thumbnail = " + name);

                    try
                    {
                        // Pauses 20 ms after each thumbnail that was written.
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e)
                    {
                        //
                    }
                }
            }
        }
    }
}
