package com.zallemex.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellaro.buddhas.R;

/**
 * The pages' player: a cover picture with a large play button until the video starts, a top bar
 * with back button and title, and a loading spinner. The back button leaves fullscreen, or else
 * asks the page to close (the "VIDEO_PLAYER_FINISH" broadcast).
 */
public class JCVideoPlayerStandard extends JCVideoPlayer {

    public ImageView backButton;
    public ImageView thumbImageView;
    /**
     * The large play button over the cover; pages may put their own click on it.
     */
    public ImageView startVideo;
    public ProgressBar loadingProgressBar;
    public TextView titleTextView;
    /**
     * Shows in fullscreen whether the video is in the user's favourites.
     */
    public TextView enshrineTextView;

    public JCVideoPlayerStandard(Context context) {
        super(context);
    }

    public JCVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        return R.layout.jc_layout_standard;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        backButton = (ImageView) findViewById(R.id.back);
        thumbImageView = (ImageView) findViewById(R.id.thumb);
        startVideo = (ImageView) findViewById(R.id.start_video);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loading);
        titleTextView = (TextView) findViewById(R.id.title);
        enshrineTextView = (TextView) findViewById(R.id.enshrine);
        backButton.setOnClickListener(this);
        startVideo.setOnClickListener(this);
    }

    /**
     * objects[0] is the title shown in the top bar.
     */
    @Override
    public void setUp(String url, int screen, Object... objects) {
        super.setUp(url, screen, objects);
        titleTextView.setText(objects != null && objects.length > 0 && objects[0] != null ? objects[0].toString() : "");
    }

    public void startVideo() {
        onEvent(JCUserAction.ON_CLICK_START_ICON);
        prepareMediaPlayer();
    }

    /**
     * Goes on with a paused video; other states are left alone.
     */
    public void start() {
        if (currentState == CURRENT_STATE_PAUSE) {
            onEvent(JCUserAction.ON_CLICK_RESUME);
            JCMediaManager.instance().mediaPlayer.start();
            setUiWitStateAndScreen(CURRENT_STATE_PLAYING);
        }
    }

    /**
     * Pauses a playing video; other states are left alone.
     */
    public void pause() {
        if (getPlayStatu()) {
            onEvent(JCUserAction.ON_CLICK_PAUSE);
            JCMediaManager.instance().mediaPlayer.pause();
            setUiWitStateAndScreen(CURRENT_STATE_PAUSE);
        }
    }

    /**
     * True while the video plays (also while it buffers).
     */
    public boolean getPlayStatu() {
        return currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PLAYING_BUFFERING_START;
    }

    public void setEnshrineStatus(boolean enshrine) {
        enshrineTextView.setText(enshrine ? "已收藏" : "未收藏");
    }

    /**
     * Stops this player's video when the page goes away.
     */
    public void onDestroy() {
        if (this == currentPlayer) {
            releaseAllVideos();
        }
    }

    @Override
    public void setUiWitStateAndScreen(int state) {
        super.setUiWitStateAndScreen(state);
        boolean started = currentState != CURRENT_STATE_NORMAL && currentState != CURRENT_STATE_ERROR;
        thumbImageView.setVisibility(currentState == CURRENT_STATE_NORMAL || currentState == CURRENT_STATE_PREPARING
                || currentState == CURRENT_STATE_ERROR ? View.VISIBLE : View.INVISIBLE);
        startVideo.setVisibility(started ? View.GONE : View.VISIBLE);
        loadingProgressBar.setVisibility(currentState == CURRENT_STATE_PREPARING
                || currentState == CURRENT_STATE_PLAYING_BUFFERING_START ? View.VISIBLE : View.INVISIBLE);
        startButton.setImageResource(getPlayStatu() ? R.drawable.jc_click_pause_selector : R.drawable.jc_click_play_selector);
        fullscreenButton.setImageResource(currentScreen == SCREEN_WINDOW_FULLSCREEN ? R.drawable.jc_shrink : R.drawable.jc_enlarge);
        enshrineTextView.setVisibility(currentScreen == SCREEN_WINDOW_FULLSCREEN ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            if (currentScreen == SCREEN_WINDOW_FULLSCREEN) {
                super.onClick(fullscreenButton);
            } else if (!backPress()) {
                getContext().sendBroadcast(new Intent("VIDEO_PLAYER_FINISH"));
            }
        } else if (id == R.id.start_video) {
            startVideo();
        } else {
            super.onClick(v);
        }
    }
}
