// Replacement for the wave view's file helper (com.shuyu.waveview.FileUtils): the recordings folder
// on external storage, and file deletion.
package com.shuyu.waveview;

import android.os.Environment;

import java.io.File;

public class FileUtils {
    private static final String NAME = "AudioWave";

    public static String getAppPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + NAME + File.separator;
    }

    public static void deleteFile(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
        }
    }
}
