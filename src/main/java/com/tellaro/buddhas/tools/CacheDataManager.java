/*
 * Measures and empties the app's internal cache directory and the external one. The external
 * directory is included only when the storage state reads as mounted at the time of the call. Both
 * the size and the deletion walk the directory trees recursively. The summed byte count is turned
 * into text in steps of 1024.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clearing of the app's cache: the internal cache directory and, when external storage is
 * mounted, the external one.
 */
public class CacheDataManager {

    public static String getTotalCacheSize(Context context) throws Exception {
        long cacheSize = getFolderSize(context.getCacheDir());
        // Even when storage is mounted, getExternalCacheDir can be null; getFolderSize counts that
        // as 0.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(cacheSize);
    }

    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    /**
     * Deletes what the directory holds; the directory itself stays.
     */
    private static void deleteDir(File dir) {
        if (dir == null || !dir.isDirectory()) return;
        File[] children = dir.listFiles();
        // listFiles gives null when the directory cannot be listed, and then nothing is deleted.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                // A directory is emptied first because File.delete does not remove a directory
                // that still holds entries.
                deleteDir(child);
            }
            child.delete();
        }
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) return 0;
        // A plain file adds its length. A directory adds the sizes of its children, and 0 when
        // they cannot be listed.
        if (!file.isDirectory()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * For example 0 gives "0K", 1536 gives "1.5KB" and 3145728 gives "3MB".
     */
    private static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        // Anything under 1024 bytes shows as "0K", so 1023 gives "0K".
        if (kiloByte < 1) {
            return "0K";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Rounded half up to two places, with trailing zeros stripped. For example, 1100 bytes
            // is 1.0742 K, which gives "1.07KB", and 1024 gives "1KB".
            return new BigDecimal(kiloByte).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(megaByte).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + "MB";
        }
        return new BigDecimal(gigaByte).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + "GB";
    }
}
