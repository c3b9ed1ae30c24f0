package com.tellaro.buddhas.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture and video files: where they are kept, compressing, rotating, watermarking, screenshots
 * of views, thumbnails and entries in the system gallery.
 */
public class PictureUtil {
    /**
     * The app's folder on the shared storage, under which getSaveFilePath keeps one folder per
     * kind (image, video, audio, images).
     */
    private static final String APP_DIR = "/guanchan/";
    /**
     * A picked picture is scaled down until neither side is longer than this.
     */
    private static final int MAX_SIDE = 1280;

    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The path of fileName in the app's folder dirName on shared storage; the folder is made
     * when missing. An empty fileName gives the folder itself, ending in "/".
     */
    public static String getSaveFilePath(String dirName, String fileName) {
        File dir = new File(getRootPath() + APP_DIR + dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + "/" + fileName;
    }

    /**
     * The app's external cache folder, or its internal one when there is no external storage.
     */
    public static String getDiskCacheDir(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /** The path of the named file in that folder. */
    public static String getExternalFilesDir(Context context, String type, String fileName) {
        return new File(getExternalFilesDir(context, type), fileName).getAbsolutePath();
    }

    public static File getCacheFile(Context context, String fileName) {
        return new File(getDiskCacheDir(context), fileName);
    }

    /**
     * The app's own external folder of this type (e.g. "gift"), made when missing; the internal
     * files folder stands in when there is no external storage.
     */
    public static String getExternalFilesDir(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        if (dir == null) {
            dir = new File(context.getFilesDir(), type);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Writes a picked picture again, upright and no larger than MAX_SIDE, as a JPEG in the app's image
     * folder, and returns that path. A file that cannot be decoded gives its own path back.
     */
    public static String bitmapToString(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int sampleSize = 1;
        while ((Math.max(options.outWidth, options.outHeight) + sampleSize - 1) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return filePath;
        }
        bitmap = rotateBitmap(bitmap, readPictureDegree(filePath));
        File out = new File(getSaveFilePath("image", "compress_" + System.currentTimeMillis() + ".jpg"));
        return save(bitmap, out, Bitmap.CompressFormat.JPEG, 80) ? out.getAbsolutePath() : filePath;
    }

    public static String compressBitmap(Context context, Bitmap bitmap) {
        return compressBitmap(context, bitmap, 80);
    }

    /**
     * Saves the bitmap in the cache and returns its path, or null when it cannot be written. A
     * bitmap with transparency (a signature) is kept as PNG, others become JPEG of this quality.
     */
    public static String compressBitmap(Context context, Bitmap bitmap, int quality) {
        boolean png = bitmap.hasAlpha();
        File out = getCacheFile(context, System.currentTimeMillis() + (png ? ".png" : ".jpg"));
        return save(bitmap, out, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality)
                ? out.getAbsolutePath() : null;
    }

    /**
     * The view as drawn now, at its laid-out size.
     */
    public static Bitmap getBitmapByView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The whole content of the scroll view, also the part scrolled out of sight, with bottomView
     * drawn below it: a long screenshot with the page's code under it.
     */
    public static Bitmap getBitmapByView(ScrollView scrollView, View bottomView) {
        int contentHeight = 0;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            contentHeight += scrollView.getChildAt(i).getHeight();
        }
        int width = Math.max(scrollView.getWidth(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(contentHeight + bottomView.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        scrollView.draw(canvas);
        canvas.save();
        canvas.translate(0, contentHeight);
        bottomView.draw(canvas);
        canvas.restore();
        return bitmap;
    }

    /**
     * The rotation (0, 90, 180 or 270) that the camera noted in the picture's EXIF data.
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A copy of the picture turned by angle degrees, in the cache; the file itself when it cannot
     * be read or written.
     */
    public static File rotaingImageView(Context context, int angle, File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return file;
        }
        File out = getCacheFile(context, "rotate_" + System.currentTimeMillis() + ".jpg");
        return save(rotateBitmap(bitmap, angle), out, Bitmap.CompressFormat.JPEG, 100) ? out : file;
    }

    public static String setWaterMarketBitmap(Context context, String srcPath, String name, String number) {
        return setWaterMarketBitmap(context, srcPath, name, number, false);
    }

    /**
     * Draws name and, below it, number in white at the bottom left of the picture. With isSave
     * the result goes to the app's image folder to be kept, otherwise to the cache. Gives the new
     * path, or srcPath when the picture cannot be read or written.
     */
    public static String setWaterMarketBitmap(Context context, String srcPath, String name, String number, boolean isSave) {
        Bitmap src = BitmapFactory.decodeFile(srcPath);
        if (src == null) {
            return srcPath;
        }
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.max(bitmap.getWidth() / 24f, 12f));
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        float margin = paint.getTextSize();
        canvas.drawText(number == null ? "" : number, margin, bitmap.getHeight() - margin, paint);
        canvas.drawText(name == null ? "" : name, margin, bitmap.getHeight() - margin * 2.4f, paint);
        String fileName = "water_" + System.currentTimeMillis() + ".jpg";
        File out = isSave ? new File(getSaveFilePath("image", fileName)) : getCacheFile(context, fileName);
        return save(bitmap, out, Bitmap.CompressFormat.JPEG, 90) ? out.getAbsolutePath() : srcPath;
    }

    /**
     * A JPEG of the video's first frame in the cache, or "" when the video cannot be read.
     */
    public static String getVideoThumbnail(Context context, String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return "";
            }
            File out = getCacheFile(context, "thumb_" + System.currentTimeMillis() + ".jpg");
            return save(frame, out, Bitmap.CompressFormat.JPEG, 80) ? out.getAbsolutePath() : "";
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The length of the video in ms, 0 when it cannot be read.
     */
    public static long getVideoDuration(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds the saved picture to the system gallery.
     */
    public static void insertImageToMediaStore(Context context, String filePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, filePath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(filePath).getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, filePath.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Adds the saved video to the system gallery, taken at createTime, duration ms long.
     */
    public static void insertVideoToMediaStore(Context context, String filePath, long createTime, long duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, filePath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(filePath).getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, createTime);
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Asks the media scanner to index the file, so it shows in the gallery at once.
     */
    public static void scanFile(Context context, String filePath) {
        MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static boolean save(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
