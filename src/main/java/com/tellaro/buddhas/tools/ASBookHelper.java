/*
 * Persists reader settings and per-book reading positions in two private SharedPreferences files,
 * "config" and "bookmark", through one lazily created shared instance. Font size, night mode and
 * each book's text encoding go to config, while start and end offsets keyed by file path go to
 * bookmark. Static helpers also show a reused Toast, detect a file's charset by streaming it
 * through UniversalDetector, and convert dp to pixels.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.tools.tools.UniversalDetector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Books Tools
 */

public class ASBookHelper {
    private SharedPreferences config = App.getGlobalContext().getSharedPreferences("config", Context.MODE_PRIVATE);

    /**
     * Each editor is created once and reused, and every setter ends with apply(), which commits
     * the change asynchronously.
     */
    private SharedPreferences.Editor configEditor = config.edit();

    private SharedPreferences bookmark = App.getGlobalContext().getSharedPreferences("bookmark", Context.MODE_PRIVATE);

    private SharedPreferences.Editor bookmarkEditor = bookmark.edit();

    private static volatile ASBookHelper instance;

    private ASBookHelper() {
    }

    /**
     * Double-checked locking: the volatile field lets a thread that sees a non-null instance also
     * see it fully constructed, and the lock is taken only on the first calls.
     */
    public static ASBookHelper getInstance() {
        if (instance == null) {
            synchronized (ASBookHelper.class) {
                if (instance == null) {
                    instance = new ASBookHelper();
                }
            }
        }
        return instance;
    }

    public int getFontSize() {
        return config.getInt("font_size", 45);
    }

    public void setFontSize(int size) {
        configEditor.putInt("font_size", size).apply();
    }

    public void setNightMode(boolean nightModel) {
        configEditor.putBoolean("night_mode", nightModel).apply();
    }


    public boolean isNightMode() {
        return config.getBoolean("night_mode", false);
    }

    /**
     * Keys are the path with a "start" or "end" suffix, and a missing key reads back as 0;
     * deleteBookMark removes both keys of a path.
     */
    public void setBookmarkStart(String path, int start) {
        bookmarkEditor.putInt(path + "start", start).apply();
    }

    public int getBookmarkStart(String path) {
        return bookmark.getInt(path + "start", 0);
    }

    public void setBookmarkEnd(String path, int start) {
        bookmarkEditor.putInt(path + "end", start).apply();
    }

    public int getBookmarkEnd(String path) {
        return bookmark.getInt(path + "end", 0);
    }


    public void clearAllBookMarkData() {
        bookmarkEditor.clear().apply();
    }

    /**
     * The key is the book's local path itself, so it lives in the same file as the font_size and
     * night_mode keys.
     */
    public String getBookEncoding(ASDownBean asDownBean) {
        return config.getString(asDownBean.local_path, "");
    }

    public void setBookEncoding(ASDownBean asDownBean, String encoding) {
        configEditor.putString(asDownBean.local_path, encoding).apply();
    }

    public void deleteBookMark(String path) {
        bookmarkEditor.remove(path + "start").remove(path + "end").apply();
    }

    private static Toast mToast;

    /**
     * One Toast is created on the first call and then only has its text updated.
     */
    public static void makeToast(String s) {
        if (mToast == null) {
            mToast = Toast.makeText(App.getGlobalContext(), "", Toast.LENGTH_SHORT);
        }
        mToast.setText(s);
        mToast.show();
    }

    /**
     * The file is fed to the detector in 1024-byte chunks until read returns no more bytes. If
     * opening or reading fails, the stack trace is printed and the detector's current result is
     * still returned.
     */
    public static String getEncoding(ASDownBean asDownBean) {
        UniversalDetector detector = new UniversalDetector(null);
        byte[] buf = new byte[1024];
        int nread;
        try {
            java.io.BufferedInputStream bufferedInputStream = new java.io.BufferedInputStream(new FileInputStream(new File(asDownBean.local_path)));
            while ((nread = bufferedInputStream.read(buf)) > 0) {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();
            bufferedInputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return detector.getDetectedCharset();
    }

    public static int getPXWithDP(int dp) {
        DisplayMetrics metrics = App.getGlobalContext().getResources().getDisplayMetrics();
        // The cast truncates. For example, 10 dp at density 1.5 gives 15 px, and 3 dp at density
        // 1.33 gives 3.99, which becomes 3 px.
        return (int) (dp * (metrics.density));
    }

}
