/*
 * Saves captured frames or bitmaps as timestamped PNG files in an existing directory and reports
 * whether the write succeeded. The frame overload picks its path by decode mode: software-decoded
 * data is read as raw ARGB_8888 pixels, while hardware-decoded data is read as NV21, encoded to
 * JPEG, and decoded back to a Bitmap before the PNG write.
 */
package com.pili.pldroid.playerdemo.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageUtils {

    /**
     * 保存图片到文件
     *
     * @param saveDir
     * @param data
     * @param width
     * @param height
     * @param isHardwareDecode 是否是硬解
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean saveImage(File saveDir, byte[] data, int width, int height, boolean isHardwareDecode) {

        // No folder is created here; a missing or non-directory path returns false.
        if (saveDir == null || !saveDir.exists() || !saveDir.isDirectory()) {
            return false;
        }
        if (data == null || data.length < 1) {
            return false;
        }

        // Names use the millisecond clock, so two saves within the same millisecond target the
        // same file.
        File captureFile = new File(saveDir.getAbsolutePath(), "XLLive_" + System.currentTimeMillis() + ".png");

        if(!isHardwareDecode){
            //软解
            //ARGB_8888格式，为了获取一致数据源格式
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The buffer must hold at least width*height*4 bytes, for example 1228800 for 640x480;
            // a shorter array makes this call throw, and that exception is not caught here.
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
            try {
                FileOutputStream out = new FileOutputStream(captureFile);
                // PNG is lossless, so Android ignores the quality value of 90.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
                out.close();
                // The bitmap is recycled only when the write succeeds.
                bitmap.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }else{
            //分成两层转换：YUV 先压缩为 JPEG，再解码为 Bitmap
            YuvImage img = new YuvImage(data, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality 80 drops detail before the lossless PNG write, so the saved image
            // carries that loss.
            img.compressToJpeg(new Rect(0, 0, width, height), 80, baos);
            Bitmap image = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
            try {
                FileOutputStream out = new FileOutputStream(captureFile);
                image.compress(Bitmap.CompressFormat.PNG, 85, out);
                out.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // Reached only when the hardware path failed to open or write the file.
        return false;
    }

    /**
     * 保存图片到文件
     *
     * @param saveDir
     * @param bitmap
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean saveImage(File saveDir, Bitmap bitmap) {

        if (saveDir == null || !saveDir.exists() || !saveDir.isDirectory()) {
            return false;
        }
        if (bitmap == null) {
            return false;
        }
        File captureFile = new File(saveDir.getAbsolutePath(), "XLLive_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(captureFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            bitmap.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
