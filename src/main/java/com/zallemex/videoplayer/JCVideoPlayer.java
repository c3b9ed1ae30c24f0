package com.zallemex.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellaro.buddhas.R;

import java.util.Locale;

/**
 * A video view playing through JCMediaManager, with a start button, a fullscreen button, a seek
 * bar and the played and total time. Subclasses give the layout (getLayoutId) and show their own
 * controls for each state in setUiWitStateAndScreen.
 *
 * States: 0 normal (not started), 1 preparing, 2 playing, 3 playing but buffering, 5 paused,
 * 6 played to the end, 7 error. Screens: 0 and 1 in the page, 2 fullscreen.
 */
public abstract class JCVideoPlayer extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final int SCREEN_LAYOUT_NORMAL = 0;
    public static final int SCREEN_LAYOUT_LIST = 1;
    public static final int SCREEN_WINDOW_FULLSCREEN = 2;

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPARING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    private static final String PROGRESS_PREFS = "JCVD_PROGRESS";
    private static final int PROGRESS_INTERVAL = 300;

    /**
     * The player now holding the media player, and the listener of all players.
     */
    static JCVideoPlayer currentPlayer;
    private static JCUserAction jcUserAction;

    public int currentState = -1;
    public int currentScreen = -1;
    public boolean loop = false;
    /**
     * When true, the played position is kept per url and a later start goes on from there.
     */
    public boolean saveProgress = true;
    public String url = "";
    public Object[] objects = null;

    public ImageView startButton;
    public ImageView fullscreenButton;
    public SeekBar progressBar;
    public TextView currentTimeTextView;
    public TextView totalTimeTextView;
    public ViewGroup textureViewContainer;

    private boolean touchingProgressBar = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE
                    || currentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
                setProgressAndText();
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    /**
     * Where the player stood in the page before it went fullscreen.
     */
    private ViewGroup normalParent;
    private int normalIndex;
    private ViewGroup.LayoutParams normalLayoutParams;
    private int normalScreen;

    public JCVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract int getLayoutId();

    public void init(Context context) {
        View.inflate(context, getLayoutId(), this);
        startButton = (ImageView) findViewById(R.id.start);
        fullscreenButton = (ImageView) findViewById(R.id.fullscreen);
        progressBar = (SeekBar) findViewById(R.id.progress);
        currentTimeTextView = (TextView) findViewById(R.id.current);
        totalTimeTextView = (TextView) findViewById(R.id.total);
        textureViewContainer = (ViewGroup) findViewById(R.id.surface_container);
        startButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);
        textureViewContainer.setOnClickListener(this);
    }

    /**
     * objects[0], when given, is the title.
     */
    public void setUp(String url, int screen, Object... objects) {
        this.url = url;
        this.currentScreen = screen;
        this.objects = objects;
        setUiWitStateAndScreen(CURRENT_STATE_NORMAL);
    }

    public void setUiWitStateAndScreen(int state) {
        currentState = state;
        switch (state) {
            case CURRENT_STATE_NORMAL:
                handler.removeCallbacks(progressUpdate);
                if (this == currentPlayer) {
                    releaseMedia();
                }
                break;
            case CURRENT_STATE_PREPARING:
                resetProgressAndTime();
                break;
            case CURRENT_STATE_PLAYING:
            case CURRENT_STATE_PAUSE:
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                handler.removeCallbacks(progressUpdate);
                handler.post(progressUpdate);
                break;
            case CURRENT_STATE_ERROR:
                handler.removeCallbacks(progressUpdate);
                if (this == currentPlayer) {
                    releaseMedia();
                }
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                handler.removeCallbacks(progressUpdate);
                progressBar.setProgress(100);
                currentTimeTextView.setText(totalTimeTextView.getText());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.start) {
            if (url == null || url.length() == 0) {
                return;
            }
            if (currentState == CURRENT_STATE_NORMAL || currentState == CURRENT_STATE_ERROR) {
                onEvent(currentState == CURRENT_STATE_NORMAL ? JCUserAction.ON_CLICK_START_ICON : JCUserAction.ON_CLICK_START_ERROR);
                prepareMediaPlayer();
            } else if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
                onEvent(JCUserAction.ON_CLICK_PAUSE);
                JCMediaManager.instance().mediaPlayer.pause();
                setUiWitStateAndScreen(CURRENT_STATE_PAUSE);
            } else if (currentState == CURRENT_STATE_PAUSE) {
                onEvent(JCUserAction.ON_CLICK_RESUME);
                JCMediaManager.instance().mediaPlayer.start();
                setUiWitStateAndScreen(CURRENT_STATE_PLAYING);
            } else if (currentState == CURRENT_STATE_AUTO_COMPLETE) {
                onEvent(JCUserAction.ON_CLICK_START_AUTO_COMPLETE);
                prepareMediaPlayer();
            }
        } else if (id == R.id.fullscreen) {
            if (currentScreen == SCREEN_WINDOW_FULLSCREEN) {
                if (normalParent != null) {
                    onEvent(JCUserAction.ON_QUIT_FULLSCREEN);
                    quitWindowFullscreen();
                }
            } else {
                onEvent(JCUserAction.ON_ENTER_FULLSCREEN);
                startWindowFullscreen();
            }
        }
    }

    /**
     * Hands the video to the shared media player; any other player stops first.
     */
    public void prepareMediaPlayer() {
        if (currentPlayer != null && currentPlayer != this) {
            releaseAllVideos();
        }
        currentPlayer = this;
        JCMediaManager manager = JCMediaManager.instance();
        manager.listener = this;
        textureViewContainer.removeAllViews();
        TextureView textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(manager);
        textureViewContainer.addView(textureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setUiWitStateAndScreen(CURRENT_STATE_PREPARING);
        manager.prepare(url, loop);
    }

    public void onPrepared() {
        if (currentState != CURRENT_STATE_PREPARING) {
            return;
        }
        JCMediaManager.instance().mediaPlayer.start();
        if (saveProgress) {
            int position = getSavedProgress(getContext(), url);
            if (position > 0) {
                JCMediaManager.instance().mediaPlayer.seekTo(position);
            }
        }
        setUiWitStateAndScreen(CURRENT_STATE_PLAYING);
    }

    void onAutoCompletion() {
        onEvent(JCUserAction.ON_AUTO_COMPLETE);
        clearSavedProgress(getContext(), url);
        setUiWitStateAndScreen(CURRENT_STATE_AUTO_COMPLETE);
    }

    void onError() {
        setUiWitStateAndScreen(CURRENT_STATE_ERROR);
    }

    void onBuffering(boolean start) {
        if (start && currentState == CURRENT_STATE_PLAYING) {
            setUiWitStateAndScreen(CURRENT_STATE_PLAYING_BUFFERING_START);
        } else if (!start && currentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            setUiWitStateAndScreen(CURRENT_STATE_PLAYING);
        }
    }

    /**
     * Tells the listener of setJcUserAction, with this player's url, screen and objects.
     */
    public void onEvent(int type) {
        if (jcUserAction != null && url != null) {
            jcUserAction.onEvent(type, url, currentScreen, objects == null ? new Object[0] : objects);
        }
    }

    public int getCurrentPositionWhenPlaying() {
        if (this != currentPlayer) {
            return 0;
        }
        if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE
                || currentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            try {
                return JCMediaManager.instance().mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                return 0;
            }
        }
        return 0;
    }

    public int getDuration() {
        if (this != currentPlayer) {
            return 0;
        }
        try {
            return Math.max(JCMediaManager.instance().mediaPlayer.getDuration(), 0);
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public void setProgressAndText() {
        int position = getCurrentPositionWhenPlaying();
        int duration = getDuration();
        if (!touchingProgressBar && duration > 0) {
            progressBar.setProgress((int) (position * 100L / duration));
        }
        currentTimeTextView.setText(stringForTime(position));
        totalTimeTextView.setText(stringForTime(duration));
    }

    public void setBufferProgress(int bufferProgress) {
        if (bufferProgress != 0) {
            progressBar.setSecondaryProgress(bufferProgress);
        }
    }

    public void resetProgressAndTime() {
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        currentTimeTextView.setText(stringForTime(0));
        totalTimeTextView.setText(stringForTime(0));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            currentTimeTextView.setText(stringForTime((int) ((long) progress * getDuration() / 100)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        touchingProgressBar = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        touchingProgressBar = false;
        if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE
                || currentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            onEvent(JCUserAction.ON_SEEK_POSITION);
            JCMediaManager.instance().mediaPlayer.seekTo((int) ((long) seekBar.getProgress() * getDuration() / 100));
        }
    }

    /**
     * Moves the player over the whole activity, in landscape.
     */
    private void startWindowFullscreen() {
        Activity activity = getActivity(getContext());
        if (activity == null || !(getParent() instanceof ViewGroup)) {
            return;
        }
        normalParent = (ViewGroup) getParent();
        normalIndex = normalParent.indexOfChild(this);
        normalLayoutParams = getLayoutParams();
        normalScreen = currentScreen;
        normalParent.removeView(this);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        currentScreen = SCREEN_WINDOW_FULLSCREEN;
        setUiWitStateAndScreen(currentState);
    }

    private void quitWindowFullscreen() {
        Activity activity = getActivity(getContext());
        ((ViewGroup) getParent()).removeView(this);
        normalParent.addView(this, normalIndex, normalLayoutParams);
        normalParent = null;
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        currentScreen = normalScreen;
        setUiWitStateAndScreen(currentState);
    }

    /**
     * Leaves fullscreen when the playing player is in it; true when the back press was used so.
     */
    public static boolean backPress() {
        if (currentPlayer != null && currentPlayer.currentScreen == SCREEN_WINDOW_FULLSCREEN
                && currentPlayer.normalParent != null) {
            currentPlayer.onEvent(JCUserAction.ON_QUIT_FULLSCREEN);
            currentPlayer.quitWindowFullscreen();
            return true;
        }
        return false;
    }

    /**
     * Stops the video that plays, keeping its position when its player saves progress, and
     * frees the media player.
     */
    public static void releaseAllVideos() {
        if (currentPlayer != null) {
            JCVideoPlayer player = currentPlayer;
            if (player.currentScreen == SCREEN_WINDOW_FULLSCREEN && player.normalParent != null) {
                player.quitWindowFullscreen();
            }
            if (player.saveProgress) {
                int position = player.getCurrentPositionWhenPlaying();
                if (position > 0) {
                    saveProgress(player.getContext(), player.url, position);
                }
            }
            player.setUiWitStateAndScreen(CURRENT_STATE_NORMAL);
        }
    }

    public static void setJcUserAction(JCUserAction userAction) {
        jcUserAction = userAction;
    }

    /**
     * Forgets the kept position of url, so it plays from the start next time.
     */
    public static void clearSavedProgress(Context context, String url) {
        context.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE).edit().remove(url).apply();
    }

    private static void saveProgress(Context context, String url, int position) {
        context.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE).edit().putInt(url, position).apply();
    }

    private static int getSavedProgress(Context context, String url) {
        SharedPreferences prefs = context.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(url, 0);
    }

    private void releaseMedia() {
        textureViewContainer.removeAllViews();
        JCMediaManager manager = JCMediaManager.instance();
        manager.listener = null;
        manager.releaseMediaPlayer();
        currentPlayer = null;
    }

    private static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * "mm:ss", or "h:mm:ss" from an hour on.
     */
    private static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
