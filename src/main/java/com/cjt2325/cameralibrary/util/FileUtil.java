package com.cjt2325.cameralibrary.util;

import android.text.TextUtils;

import java.io.File;

/**
 * File helpers for recorded pictures and videos.
 */
public class FileUtil {

    /**
     * Deletes the file when it is there; an empty path or a missing file is left alone. Returns
     * whether a file was deleted.
     */
    public static boolean deleteFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        File file = new File(url);
        return file.exists() && file.isFile() && file.delete();
    }
}
