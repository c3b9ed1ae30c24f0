/*
 * Keeps one shared instance that holds the cache directory of the first context passed in.
 * compressToFile first reads only the picture's bounds. It then decodes the picture sampled by a
 * power of two and scales it exactly to fit the box. Finally it writes the result as JPEG into
 * that directory. Whenever decoding or writing fails, the caller gets the source file back
 * unchanged.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a picture before upload: scaled down to fit 720 x 960 px (never up), saved as JPEG at
 * quality 80 in the app's cache directory under the source's name.
 */
public class CompressHelper {

    private static final int MAX_WIDTH = 720;
    private static final int MAX_HEIGHT = 960;
    private static final int QUALITY = 80;

    /**
     * volatile together with the double-checked lock lets other threads see a fully built
     * instance.
     */
    private static volatile CompressHelper instance;

    private final File destinationDir;

    private CompressHelper(Context context) {
        destinationDir = context.getCacheDir();
    }

    public static CompressHelper getDefault(Context context) {
        if (instance == null) {
            synchronized (CompressHelper.class) {
                if (instance == null) {
                    // Later calls ignore their context and keep the first cache directory.
                    instance = new CompressHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns the source itself when it cannot be decoded or written.
     */
    public File compressToFile(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no bitmap is returned; only outWidth and outHeight are
        // filled. A value of zero or less means the file is not a picture that can be decoded.
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return file;
        }
        // Power-of-two sampling first, to keep the decoded bitmap small.
        int sample = 1;
        // The sample doubles only while both halved sides stay at or above the limits, so the
        // decoded bitmap is never smaller than the box. For example, 4000 x 3000 stops at sample
        // 2, because 750 < 960 at sample 4, and decodes to about 2000 x 1500.
        while (options.outWidth / (sample * 2) >= MAX_WIDTH && options.outHeight / (sample * 2) >= MAX_HEIGHT) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return file;
        }
        // Capped at 1 so smaller pictures are not enlarged. Tracing 2000 x 1500: min(0.36, 0.64)
        // is 0.36, which gives 720 x 540.
        float scale = Math.min(1f, Math.min(MAX_WIDTH / (float) bitmap.getWidth(), MAX_HEIGHT / (float) bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap can return the same object, which must then stay alive.
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the last extension is replaced, so "a.b.png" gives "a.b.jpg", and a name that
        // starts with its only dot keeps it whole. Sources with the same name overwrite each
        // other's output.
        File out = new File(destinationDir, (dot > 0 ? name.substring(0, dot) : name) + ".jpg");
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(out);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os) ? out : file;
        } catch (IOException e) {
            e.printStackTrace();
            return file;
        } finally {
            // The bitmap is recycled on every path that reaches the write, after the compression
            // attempt.
            bitmap.recycle();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
