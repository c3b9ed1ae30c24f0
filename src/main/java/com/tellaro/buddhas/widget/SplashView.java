/*
 * Shows a splash picture: showSplashView adds a full-screen view over the activity content. The
 * constructor picks the picture, adds a round skip button and starts a tick on the main thread
 * every second. Each tick counts duration down; at zero, or on skip, dismissSplashView removes the
 * view and notifies the listener. A tap on the picture with a link instead gives the listener the
 * link. dismissSplashView clears the listener, so only the first way out is reported. Separately,
 * updateSplashData downloads a new picture on a background thread into the app's files directory.
 * It records the picture's URL in shared preferences, and the constructor shows the file only
 * while that record is non-empty.
 */
package com.tellaro.buddhas.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Full-screen splash picture over the start screen, with a skip button counting down the seconds.
 * The picture comes from the copy that updateSplashData saved on an earlier start; without one the
 * default picture (or nothing) shows for the same time.
 */
public class SplashView extends FrameLayout {

    /**
     * Shared preferences file holding the splash record.
     */
    private static final String SP_NAME = "splash";
    /**
     * Key for the URL of the saved picture; it is empty while no complete picture is saved.
     */
    private static final String IMG_URL = "splash_img_url";
    /**
     * Name of the saved picture in the app's files directory.
     */
    private static final String IMG_FILE = "splash_img.jpg";

    /**
     * Bound to the main looper, so ticks run on the UI thread and may change views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView skipButton;
    private OnSplashViewActionListener listener;
    private String actionUrl;
    /**
     * Seconds left, shown on the skip button.
     */
    private int duration;

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Example, duration 3: ticks at 1 s and 2 s show 2 and 1, and the tick at 3 s
            // dismisses. A duration of 1 or less dismisses at the first tick.
            duration -= 1;
            if (duration <= 0) {
                dismissSplashView(true);
            } else {
                skipButton.setText(String.format("跳过\n%d s", duration));
                // The runnable reposts itself; only removeCallbacks in dismissSplashView or
                // onDetachedFromWindow stops it.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Private: views are made only through showSplashView, which also attaches them.
     */
    private SplashView(Activity activity, int duration, Integer defaultBitmapRes, String actionUrl, OnSplashViewActionListener listener) {
        super(activity);
        this.duration = duration;
        this.actionUrl = actionUrl;
        this.listener = listener;
        setBackgroundColor(Color.WHITE);

        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String path = getSplashPath(activity);
        // Both the file and a non-empty URL record are required, so a file whose record was
        // cleared for a new download is not shown.
        if (SplashVideoView.isFileExist(path) && !TextUtils.isEmpty(getPrefs(activity).getString(IMG_URL, ""))) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        } else if (defaultBitmapRes != null) {
            imageView.setImageResource(defaultBitmapRes);
        }
        imageView.setOnClickListener(v -> {
            // A tap opens the link only when there is one; the dismiss callback is then skipped.
            if (this.listener != null && !TextUtils.isEmpty(this.actionUrl)) {
                // Kept in a local because dismissSplashView sets the field to null.
                OnSplashViewActionListener l = this.listener;
                // False skips onSplashViewDismiss, so the listener hears only the click.
                dismissSplashView(false);
                l.onSplashImageClick(this.actionUrl);
            }
        });
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.parseColor("#66333333"));
        skipButton = new TextView(activity);
        // The skip button is a 36 dp circle, 16 dp from the top and right edges.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, activity.getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
        LayoutParams skipParams = new LayoutParams(size, size);
        skipParams.gravity = Gravity.TOP | Gravity.RIGHT;
        skipParams.setMargins(0, margin, margin, 0);
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setTextColor(Color.WHITE);
        skipButton.setBackground(bg);
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        // Shows the full duration until the first tick.
        skipButton.setText(String.format("跳过\n%d s", duration));
        skipButton.setOnClickListener(v -> dismissSplashView(true));
        addView(skipButton, skipParams);
        // The first tick comes one second after construction.
        handler.postDelayed(timerRunnable, 1000);
    }

    /**
     * Puts the splash over the activity's content for duration seconds. defaultBitmapRes may be
     * null.
     */
    public static void showSplashView(Activity activity, int duration, Integer defaultBitmapRes, String actionUrl, OnSplashViewActionListener listener) {
        // The activity's content container; the splash is added last, so it draws over the
        // content.
        ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        SplashView splashView = new SplashView(activity, duration, defaultBitmapRes, actionUrl, listener);
        contentView.addView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Saves the picture at imgUrl for the next start, unless that same picture is already saved.
     */
    public static void updateSplashData(Activity activity, String imgUrl) {
        // Null or empty leaves any saved picture as it is.
        if (TextUtils.isEmpty(imgUrl)) {
            return;
        }
        final SharedPreferences sp = getPrefs(activity);
        final String path = getSplashPath(activity);
        // Same URL with the file still present means the saved picture is current, so nothing is
        // downloaded.
        if (imgUrl.equals(sp.getString(IMG_URL, "")) && SplashVideoView.isFileExist(path)) {
            return;
        }
        // The stored URL is cleared first and set only once the file is complete, so a half
        // written picture is never shown.
        sp.edit().putString(IMG_URL, "").apply();
        // The download runs off the main thread and writes straight to the path the constructor
        // reads.
        new Thread(() -> {
            File file = new File(path);
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(imgUrl).openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(10 * 1000);
                // Only a 200 response writes the file; any other code leaves the record empty, so
                // the default picture shows on later starts.
                if (conn.getResponseCode() == 200) {
                    // Both streams are closed before the URL is recorded.
                    try (InputStream is = conn.getInputStream(); FileOutputStream os = new FileOutputStream(file)) {
                        byte[] buffer = new byte[2048];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                    }
                    sp.edit().putString(IMG_URL, imgUrl).apply();
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                file.delete();
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    private static SharedPreferences getPrefs(Context context) {
        // The application context keeps the preferences independent of the activity passed in.
        return context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static String getSplashPath(Context context) {
        // Same path for writing and reading, inside the app's private files directory.
        return context.getFilesDir().getAbsolutePath() + "/" + IMG_FILE;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this a pending tick could keep counting after the view is gone and still call
        // the listener.
        handler.removeCallbacks(timerRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Removes the splash; with notify the listener hears onSplashViewDismiss, once.
     */
    private void dismissSplashView(boolean notify) {
        // Stopping the tick and clearing the listener make a second call, from skip or from the
        // timer, remove nothing and report nothing.
        handler.removeCallbacks(timerRunnable);
        OnSplashViewActionListener l = listener;
        listener = null;
        // Null when the view was already removed.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (notify && l != null) {
            l.onSplashViewDismiss();
        }
    }

    public interface OnSplashViewActionListener {
        void onSplashImageClick(String actionUrl);

        void onSplashViewDismiss();
    }
}
