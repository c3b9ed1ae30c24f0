package com.tellaro.buddhas.tools;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to a report file in the crash directory, then hands it on to the
 * handler that was in place before start, which ends the app as usual.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final String crashDir;
    private final String versionName;
    private Thread.UncaughtExceptionHandler previousHandler;

    public CrashReporter(String crashDir, String versionName) {
        this.crashDir = crashDir;
        this.versionName = versionName;
    }

    public void start() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            writeReport(thread, ex);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * One file per crash, named by the time of the crash, e.g. crash_20240101_120000_123.txt.
     */
    private void writeReport(Thread thread, Throwable ex) throws Exception {
        File dir = new File(crashDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Date now = new Date();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now);
        File report = new File(dir, "crash_" + stamp + ".txt");
        PrintStream ps = new PrintStream(new FileOutputStream(report), false, "UTF-8");
        try {
            ps.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
            ps.println("version: " + versionName);
            ps.println("device: " + Build.MANUFACTURER + " " + Build.MODEL);
            ps.println("android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
            ps.println("thread: " + thread.getName());
            ps.println();
            ex.printStackTrace(ps);
        } finally {
            ps.close();
        }
    }
}
