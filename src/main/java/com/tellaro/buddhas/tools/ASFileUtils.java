package com.tellaro.buddhas.tools;

import android.content.Context;
import android.text.TextUtils;

import com.tellaro.buddhas.App;

import java.io.File;
import java.util.Locale;

/**
 * File helpers of the downloads.
 */
public class ASFileUtils {

    /**
     * For example 512 gives "512B", 1536 gives "1.5K" and 3145728 gives "3.0M".
     */
    public static String convertFileSize(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        if (size >= gb) {
            return String.format(Locale.US, "%.1fG", (float) size / gb);
        } else if (size >= mb) {
            return String.format(Locale.US, "%.1fM", (float) size / mb);
        } else if (size >= kb) {
            return String.format(Locale.US, "%.1fK", (float) size / kb);
        } else {
            return size + "B";
        }
    }

    /**
     * The file a download is saved to: in the app's external files folder named by filePath
     * ("books" or "musics"), or its internal one when no external storage is there; named by
     * file_id and extname, so two downloads never share a file.
     */
    public static File getDownloadFile(ASDownBean bean, String filePath) {
        Context context = App.getGlobalContext();
        File dir = context.getExternalFilesDir(filePath);
        if (dir == null) {
            dir = new File(context.getFilesDir(), filePath);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String name = bean.file_id + (TextUtils.isEmpty(bean.extname) ? "" : "." + bean.extname);
        return new File(dir, name);
    }
}
