/*
 * Shows a full-screen splash overlay on top of an activity's content view, drawn from a locally
 * cached video, a locally cached GIF or a remote web page, with a round countdown skip button and
 * a transparent click layer. The static update methods fill the cache that a later show call
 * reads: they download the media into the app files directory on a background thread and record
 * its source URL in shared preferences. The show method sets the shared static path, builds the
 * view and attaches it. A handler-driven runnable counts the seconds down and, like the skip
 * button and the click layer, ends in the dismiss method, which fades and enlarges the view before
 * releasing the player, image or web view and detaching it.
 */
package com.tellaro.buddhas.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Children are stacked in the order they are added: the media view first, then the click layer
 * over it, then the skip button added last by setButtonDuration, so the button sits above the
 * click layer and gets its own taps.
 */
public class SplashVideoView extends FrameLayout {

    /**
     * Type codes passed to the constructor and showSplashVideoView; any other value adds no media
     * view and posts no countdown, but still builds the click layer.
     */
    public static final int SPLASH_VIDEO = 1;
    public static final int SPLASH_GIF = 2;
    public static final int SPLASH_WEB = 3;

    private ImageView imageView;
    private FullScreenVideoView videoView;
    private WebView webView;
    private View linkView;
    /**
     * Preferences file and keys holding the source URL of the last finished download; an empty
     * value means the cache is not ready.
     */
    private static final String SP_NAME = "splash";
    private static final String VIDEO_URL = "splash_video_url";
    private static final String GIF_URL = "splash_gif_url";

    /**
     * Delay in milliseconds before the first countdown tick.
     */
    private static final int delayTime = 1000;
    private static final int skipButtonSizeInDip = 36;//dp
    private static final int skipButtonMarginInDip = 16;//dp

    /**
     * Seconds left on the countdown; replaced by setButtonDuration and decremented by
     * timerRunnable.
     */
    private Integer duration = 6;

    private TextView skipButton;

    private GradientDrawable splashSkipButtonBg;
    /**
     * Static file path or web URL read by the init methods; each assignment, from
     * showSplashVideoView or an update method, replaces the value seen by every instance built
     * afterwards.
     */
    private static String SPLASH_URL;

    private Activity mActivity = null;
    /**
     * Link handed to the listener on a click; while it is empty, taps on the click layer do
     * nothing.
     */
    private String actUrl = "";
    private int currentType;

    public void setOnSplashViewListener(OnSplashViewListener onSplashViewListener) {
        this.onSplashViewListener = onSplashViewListener;
    }

    private OnSplashViewListener onSplashViewListener;


    /**
     * Builds the media child for the given type before the click layer, so the layer is stacked
     * above it and catches taps anywhere on the splash. The click handler dismisses without the
     * dismiss callback, then clears the listener, so only onSplashImageClick fires and a second
     * tap does nothing.
     */
    public SplashVideoView(Activity act,int type) {
        super(act);
        mActivity = act;
        currentType = type;
        switch (type){
            case SplashVideoView.SPLASH_VIDEO:
                initVideo(act);
                break;
            case SplashVideoView.SPLASH_GIF:
                initGif(act);
                break;
            case SplashVideoView.SPLASH_WEB:
                initWebView(act);
                break;
        }
        linkView = new View(act);
        linkView.setBackgroundColor(Color.TRANSPARENT);
        linkView.setOnClickListener(v -> {
            if (onSplashViewListener != null && !TextUtils.isEmpty(actUrl)){
                dismissSplashView(false);
                onSplashViewListener.onSplashImageClick(actUrl);
                onSplashViewListener = null;
            }
        });
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(linkView,layoutParams);
    }

    /**
     * Adds a video only when a downloaded file is recorded and present; otherwise only the skip
     * button and click layer cover the content, yet the countdown still starts.
     */
    public void initVideo(Activity activity) {
        if (isExistsLocalSplashVideo(activity)) {
            videoView = new FullScreenVideoView(activity.getApplicationContext());
            // Any playback error hides the button and dismisses the splash at once, with the
            // dismiss callback.
            videoView.setOnErrorListener((mediaPlayer, i, i1) -> {
                if (skipButton != null){
                    skipButton.setVisibility(View.GONE);
                }
                videoView.setVisibility(View.GONE);
                dismissSplashView();
                return true;
            });
            videoView.setOnCompletionListener(mediaPlayer -> {
            });
            videoView.setVideoPath(SPLASH_URL);
            videoView.start();
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(videoView, params);
        }
        handler.postDelayed(timerRunnable, delayTime);
    }

    /**
     * Adds the GIF only when the cache check passes; Glide reads the local file with its disk
     * cache off and crops it to fill the view.
     */
    public void initGif(Activity activity) {
        if (isExistsLocalSplashGif(activity)) {
            imageView = new ImageView(activity);
            Glide.with(activity)
                    .asGif()
                    .load(SPLASH_URL)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop()
                    .into(imageView);

            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(imageView, params);
        }
        handler.postDelayed(timerRunnable, delayTime);
    }

    /**
     * Loads SPLASH_URL as given, with JavaScript on, in a transparent web view; unlike the other
     * two types there is no cache check, so the view is always added.
     */
    public void initWebView(Activity act) {
        webView = new WebView(act);
        webView.setBackgroundColor(Color.TRANSPARENT);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(webView, params);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(SPLASH_URL);
        webView.setWebViewClient(new WebviewClient());
        webView.setWebChromeClient(new WebChromesClient());
        handler.postDelayed(timerRunnable, delayTime);
    }

    /**
     * Switches the web view to a white background once the page reports a title.
     */
    private class WebChromesClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            webView.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Keeps every followed link inside the same web view and turns the background white.
     */
    private class WebviewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView.setBackgroundColor(Color.WHITE);
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the view; timerRunnable is posted through it, and a message whose what is 2 also dismisses.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                dismissSplashView();
            }
        }
    };

    /**
     * First tick comes delayTime after init, then one tick per second. With duration 6 the button
     * shows 6 down to 1, and dismissal comes on the tick that reaches 0, about 6 s after start. A
     * duration of 1 or less closes on the first tick.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            duration -= 1;
            if (duration <= 0) {
                dismissSplashView();
            } else {
                setDuration(duration);
                handler.postDelayed(timerRunnable, 1000);
            }
        }
    };


    /**
     * Must be non-empty for the click layer to react.
     */
    public void setActUrl(String actUrl) {
        this.actUrl = actUrl;
    }


    /**
     * Refreshes the cached video when no URL is recorded, the recorded URL differs from videoUrl,
     * or the file is missing or 10 bytes or less. The key is cleared first so that, while the
     * download runs or after it fails, isExistsLocalSplashVideo reports no cache; the download
     * writes the key again when it finishes without an exception.
     */
    public static void updateSplashVideoData(Activity activity,String videoUrl) {
        SPLASH_URL = activity.getFilesDir().getAbsolutePath().toString() + "/splash_video.mp4";
        SharedPreferences sp = activity.getApplication().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String splashUrl = sp.getString(VIDEO_URL, "");
        // For example, a recorded URL equal to videoUrl with a 5 MB file skips the download, while
        // the same URL with a 10-byte file forces it again.
        if (TextUtils.isEmpty(splashUrl) || !splashUrl.equals(videoUrl) || !isFileExist(SPLASH_URL)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(VIDEO_URL, "");
            editor.apply();
            getAndSaveNetWorkBitmap(videoUrl,SPLASH_URL,VIDEO_URL,sp);
        }
    }

    /**
     * Same refresh rule as the video method, applied to the GIF file and key.
     */
    public static void updateSplashGifData(Activity activity,String gifUrl) {
        SPLASH_URL = activity.getFilesDir().getAbsolutePath().toString() + "/splash_gif.gif";
        SharedPreferences sp = activity.getApplication().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String splashUrl = sp.getString(GIF_URL, "");
        if (TextUtils.isEmpty(splashUrl) || !splashUrl.equals(gifUrl) || !isFileExist(SPLASH_URL)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(GIF_URL, "");
            editor.apply();
            getAndSaveNetWorkBitmap(gifUrl,SPLASH_URL,GIF_URL,sp);
        }
    }

    /**
     * Points the static path at the cached file for video or GIF, or at splashUrl for the web
     * type, before constructing, because the constructor's init methods read it. The view is
     * attached to the content frame only when that frame already has a child.
     */
    public static void showSplashVideoView(Activity activity, int type, int duration, String splashUrl, String actUrl, OnSplashViewListener viewListener) {
        ViewGroup parentView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        switch (type){
            case SplashVideoView.SPLASH_VIDEO:
                SPLASH_URL = activity.getFilesDir().getAbsolutePath().toString() + "/splash_video.mp4";
                break;
            case SplashVideoView.SPLASH_GIF:
                SPLASH_URL = activity.getFilesDir().getAbsolutePath().toString() + "/splash_gif.gif";
                break;
            case SplashVideoView.SPLASH_WEB:
                SPLASH_URL = splashUrl;
                break;
        }
        SplashVideoView splashVideoView = new SplashVideoView(activity, type);
        splashVideoView.setOnSplashViewListener(viewListener);
        splashVideoView.setActUrl(actUrl);
        // Called after construction so the button is added after the media and the click layer and
        // sits on top; it also replaces the default six seconds before the first tick.
        splashVideoView.setButtonDuration(duration);
        if (parentView != null && parentView.getChildCount() != 0){
            parentView.addView(splashVideoView,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }


    /**
     * Builds the round translucent skip button in the top right. Sizes are converted from dp with
     * the display density, so at a density of 2.0 the 36 dp button is 72 px square and the 16 dp
     * margins are 32 px. The text is a fixed label above the seconds left, for example 6 s for a
     * duration of 6.
     */
    private void setButtonDuration(Integer time) {
        this.duration = time;
        splashSkipButtonBg = new GradientDrawable();
        splashSkipButtonBg.setShape(GradientDrawable.OVAL);
        splashSkipButtonBg.setColor(Color.parseColor("#66333333"));
        skipButton = new TextView(mActivity);
        int skipButtonSizeInPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, skipButtonSizeInDip, mActivity.getResources().getDisplayMetrics());
        LayoutParams skipParams = new LayoutParams(skipButtonSizeInPix, skipButtonSizeInPix);
        skipParams.gravity = Gravity.TOP | Gravity.RIGHT;
        int skipButtonMarginInPix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, skipButtonMarginInDip, mActivity.getResources().getDisplayMetrics());
        skipParams.setMargins(0, skipButtonMarginInPix, skipButtonMarginInPix, 0);
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setTextColor(mActivity.getResources().getColor(android.R.color.white));
        skipButton.setBackgroundDrawable(splashSkipButtonBg);
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        addView(skipButton, skipParams);
        // Skip dismisses with the dismiss callback, unlike the click layer.
        skipButton.setOnClickListener(view -> dismissSplashView());
        skipButton.setText(String.format("跳过\n%d s", time));
    }

    /**
     * Only updates the label; skipButton is null when setButtonDuration was never called, for
     * example on a view built through the constructor alone.
     */
    private void setDuration(Integer time) {
        this.duration = time;
        if (skipButton != null) {
            skipButton.setText(String.format("跳过\n%d s", time));
        }
    }

    /**
     * Reports a usable cache only when a URL is recorded under the video key and the file at the
     * current SPLASH_URL exceeds 10 bytes, so the path must be set before the call.
     */
    public static boolean isExistsLocalSplashVideo(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String splashUrl = sp.getString(VIDEO_URL, "");
        if (!TextUtils.isEmpty(splashUrl) && isFileExist(SPLASH_URL)) {
            return true;
        }
        return false;
    }

    /**
     * Same test as the video check, using the GIF key.
     */
    public static boolean isExistsLocalSplashGif(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String splashUrl = sp.getString(GIF_URL, "");
        if (!TextUtils.isEmpty(splashUrl) && isFileExist(SPLASH_URL)) {
            return true;
        }
        return false;
    }


    /**
     * Dismisses and also fires onSplashViewDismiss(true) if a listener is still set.
     */
    public void dismissSplashView() {
        dismissSplashView(true);
    }

    /**
     * Dropping the pending tick on detach stops the countdown from running on a view that is no
     * longer shown, for example when the activity goes away before dismissal.
     */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(timerRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Fires the dismiss callback only when asked and at most once, because the listener is then
     * cleared, and stops the countdown. With a parent, the view animates for 600 ms and then
     * removes itself; without one nothing more happens, so a call after removal only cancels the
     * timer.
     */
    public void dismissSplashView(boolean postDismissMessage) {
        if (onSplashViewListener != null && postDismissMessage) {
            onSplashViewListener.onSplashViewDismiss(true);
            onSplashViewListener = null;
        }
        handler.removeCallbacks(timerRunnable);
        ViewGroup parent = (ViewGroup) this.getParent();
        if (parent != null) {
            // The update listener maps the value v, from 0 to 0.5, onto the view: alpha 1 - 2v
            // runs from 1 to 0 and scale 1 + v runs from 1 to 1.5, so at v = 0.25 the view is half
            // transparent and 1.25 times its size.
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "scale", 0, 0.5f).setDuration(600);
            animator.start();
            animator.addUpdateListener(valueAnimator -> {
                float value = (float) valueAnimator.getAnimatedValue();
                setAlpha(1 - value * 2);
                setScaleX(1 + value);
                setScaleY(1 + value);
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Releases the child for the current type before removal: the player is
                    // stopped, the GIF is cleared from Glide and Glide's memory cache emptied, or
                    // the web view is stopped, unhooked and destroyed.
                    switch (currentType){
                        case SplashVideoView.SPLASH_VIDEO:
                            if (videoView != null) {
                                videoView.stopPlayback();
                                videoView = null;
                            }
                            break;
                        case SplashVideoView.SPLASH_GIF:
                            if (imageView != null) {
                                Glide.with(getContext()).clear(imageView);
                                Glide.get(getContext()).clearMemory();
                                imageView = null;
                            }
                            break;
                        case SplashVideoView.SPLASH_WEB:
                            if (webView != null){
                                webView.stopLoading();
                                webView.setWebViewClient(null);
                                webView.setWebChromeClient(null);
                                webView.destroy();
                                handler.removeCallbacks(timerRunnable);
                            }
                            break;
                    }
                    parent.removeView(SplashVideoView.this);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // Cancellation releases the same children and also detaches the view, except
                    // that the GIF is only blanked rather than cleared from Glide.
                    switch (currentType){
                        case SplashVideoView.SPLASH_VIDEO:
                            if (videoView != null) {
                                videoView.stopPlayback();
                                videoView = null;
                            }
                            break;
                        case SplashVideoView.SPLASH_GIF:
                            if (imageView != null) {
                                imageView.setImageBitmap(null);
                                imageView = null;
                            }
                            break;
                        case SplashVideoView.SPLASH_WEB:
                            if (webView != null){
                                webView.stopLoading();
                                webView.setWebViewClient(null);
                                webView.setWebChromeClient(null);
                                webView.destroy();
                                handler.removeCallbacks(timerRunnable);
                            }
                            break;
                    }
                    parent.removeView(SplashVideoView.this);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }

    /**
     * Downloads on a new plain thread with 10 second connect and read timeouts and copies the body
     * in 2048-byte chunks, only on HTTP 200. The URL is stored under the key after the connection
     * closes, which marks the cache ready for the exists checks; any exception deletes the file
     * and leaves the key empty, as the caller cleared it.
     */
    private static void getAndSaveNetWorkBitmap(String downloadUrl, String savePath, String sp_key, SharedPreferences sp) {
        Runnable saveFileRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(savePath);
                    // Deleting first means a reply other than 200 leaves no file, so isFileExist
                    // reports false even though the key is written.
                    if (file.exists()) {
                        file.delete();
                        file = new File(savePath);
                    }
                    URL url = new URL(downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(10 * 1000);
                    try {
                        if (conn.getResponseCode() == 200) {
                            try (FileOutputStream os = new FileOutputStream(file);
                                 InputStream is = conn.getInputStream()) {
                                byte[] buffer = new byte[2048];
                                int len = 0;
                                while ((len = is.read(buffer)) != -1) {
                                    os.write(buffer, 0, len);
                                }
                            }
                        }
                    } finally {
                        conn.disconnect();
                    }
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(sp_key, downloadUrl);
                    editor.apply();
                } catch (Exception e) {
                    e.printStackTrace();
                    File file = new File(savePath);
                    file.delete();
                }
            }
        };
        new Thread(saveFileRunnable).start();
    }

    /**
     * Treats empty paths, directories and files of 10 bytes or less as absent; an 11-byte file
     * counts as present.
     */
    public static boolean isFileExist(String fileUrl) {
        if (TextUtils.isEmpty(fileUrl)) {
            return false;
        }
        File file = new File(fileUrl);
        return file.exists() && file.isFile() && file.length() > 10;
    }

    /**
     * Callbacks from the view: a click on the layer with a non-empty link reports that link, and
     * the other dismiss paths report true.
     */
    public interface OnSplashViewListener {
        void onSplashImageClick(String actUrl);

        void onSplashViewDismiss(boolean dismissed);
    }

}
