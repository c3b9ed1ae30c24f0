/*
 * Video player view that extends JCVideoPlayer with a thumbnail, a thin bottom progress bar and a
 * loading spinner, and maps each playback state to their visibility. init calls super.init, then
 * looks these views up by id and sets the inherited loop and saveProgress flags.
 * setUiWitStateAndScreen lets the base class run first, then switches on currentState to a
 * changeUiTo method. Each of those calls setAllControlsVisible and, for several states,
 * updateStartImage. Progress and buffer updates from the base class are copied onto the bottom
 * bar, and a tap on the surface sends a finish broadcast instead of the base click handling.
 */
package com.zallemex.videoplayer;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.tellaro.buddhas.R;

public class JCVideoPlayerSimple extends JCVideoPlayer {

    public ImageView thumbImageView;
    public ProgressBar bottomProgressBar;
    public ProgressBar loadingProgressBar;

    Context context;

    public JCVideoPlayerSimple(Context context) {
        super(context);
    }

    public JCVideoPlayerSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        this.context = context;
        loop = true;
        saveProgress = false;
        thumbImageView = (ImageView) findViewById(R.id.thumb);
        bottomProgressBar = (ProgressBar) findViewById(R.id.bottom_progress);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loading);

    }

    /**
     * After the base setup, sizes the controls for the screen mode. Fullscreen gets the shrink
     * icon and the fullscreen dimension; normal and list get the enlarge icon and the normal
     * dimension. Any other screen mode leaves the icons and sizes as they were.
     */
    @Override
    public void setUp(String url, int screen, Object... objects) {
        super.setUp(url, screen, objects);
        if (currentScreen == SCREEN_WINDOW_FULLSCREEN) {
            fullscreenButton.setImageResource(R.drawable.jc_shrink);
            changeStartButtonSize((int) getResources().getDimension(R.dimen.jc_start_button_w_h_fullscreen));
            // The cast binds before the multiply, so a 45.6px dimension becomes 45 and the spinner
            // gets 90px, twice the button size.
            changeLoadingProgressSize((int) getResources().getDimension(R.dimen.jc_start_button_w_h_fullscreen) * 2);

        } else if (currentScreen == SCREEN_LAYOUT_NORMAL || currentScreen == SCREEN_LAYOUT_LIST) {
            fullscreenButton.setImageResource(R.drawable.jc_enlarge);
            changeStartButtonSize((int) getResources().getDimension(R.dimen.jc_start_button_w_h_normal));
            changeLoadingProgressSize((int) getResources().getDimension(R.dimen.jc_start_button_w_h_normal) * 2);
        }
    }

    /**
     * Edits the existing LayoutParams of the start and fullscreen buttons in place, making both
     * size by size. This relies on both buttons already having LayoutParams, as views inflated
     * into a parent do.
     */
    public void changeStartButtonSize(int size) {
        ViewGroup.LayoutParams lp = startButton.getLayoutParams();
        lp.height = size;
        lp.width = size;
        lp = fullscreenButton.getLayoutParams();
        lp.height = size;
        lp.width = size;
    }

    public void changeLoadingProgressSize(int size) {
        ViewGroup.LayoutParams lp = loadingProgressBar.getLayoutParams();
        lp.height = size;
        lp.width = size;
    }

    @Override
    public int getLayoutId() {
        return R.layout.jc_layout_base;
    }

    /**
     * Ignores needAdjustSound and only calls the base prepareMediaPlayer.
     */
    public void startVideo(boolean needAdjustSound) {
        prepareMediaPlayer();
    }

    /**
     * Reports the resume action, resumes the shared JCMediaManager player, then moves the UI to
     * playing. An exception is printed and skips the remaining steps, so a failure in
     * mediaPlayer.start leaves the UI state unchanged.
     */
    public void start() {
        try {
            onEvent(JCUserAction.ON_CLICK_RESUME);
            JCMediaManager.instance().mediaPlayer.start();
            setUiWitStateAndScreen(CURRENT_STATE_PLAYING);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Mirror of start: reports pause, pauses the shared player, then shows the paused UI; a thrown
     * exception stops the sequence at that step.
     */
    public void pause() {
        try {
            onEvent(JCUserAction.ON_CLICK_PAUSE);
            JCMediaManager.instance().mediaPlayer.pause();
            setUiWitStateAndScreen(CURRENT_STATE_PAUSE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setUiWitStateAndScreen(int state) {

        super.setUiWitStateAndScreen(state);
        switch (currentState) {
            case CURRENT_STATE_NORMAL:
                changeUiToNormal();
                break;
            case CURRENT_STATE_PREPARING:
                changeUiToPreparingShow();
                break;
            case CURRENT_STATE_PLAYING:
                changeUiToPlayingShow();
                break;
            case CURRENT_STATE_PAUSE:
                changeUiToPauseShow();
                break;
            case CURRENT_STATE_ERROR:
                changeUiToError();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                changeUiToCompleteShow();
                bottomProgressBar.setProgress(100);
                break;
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                break;
        }

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // A tap on the video surface sends the VIDEO_PLAYER_FINISH broadcast and skips base
        // handling; every other view id goes to the base class.
        if (i == R.id.surface_container) {
            Intent intent = new Intent("VIDEO_PLAYER_FINISH");
            getContext().sendBroadcast(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A user drag before playback has left the NORMAL state only shows a toast and never
        // reaches the base seek handling. Programmatic changes, and drags in any other state, pass
        // through.
        if (fromUser && (currentState == CURRENT_STATE_NORMAL)) {
            Toast.makeText(getContext(), "Play video first", Toast.LENGTH_SHORT).show();
        } else {
            super.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void setProgressAndText() {
        super.setProgressAndText();
        int position = getCurrentPositionWhenPlaying();
        int duration = getDuration();
        // Whole-percent progress with integer truncation, and a zero duration replaced by 1 to
        // avoid dividing by zero. For example, 30000 ms of 120000 gives 25. A result of 0 is
        // skipped, so the bar keeps its last value.
        int progress = position * 100 / (duration == 0 ? 1 : duration);
        if (progress != 0) bottomProgressBar.setProgress(progress);
    }

    @Override
    public void setBufferProgress(int bufferProgress) {
        super.setBufferProgress(bufferProgress);
        // A zero buffer value is ignored, so the secondary progress only moves on nonzero reports.
        if (bufferProgress != 0) bottomProgressBar.setSecondaryProgress(bufferProgress);
    }

    @Override
    public void resetProgressAndTime() {
        super.resetProgressAndTime();
        // Clears both progress values here, because setProgressAndText and setBufferProgress above
        // never write 0.
        bottomProgressBar.setProgress(0);
        bottomProgressBar.setSecondaryProgress(0);
    }

    //Unified management of UI interfaces
    public void changeUiToNormal() {
        switch (currentScreen) {
            case SCREEN_LAYOUT_NORMAL:
            case SCREEN_LAYOUT_LIST:
                setAllControlsVisible(View.INVISIBLE, View.VISIBLE);
                updateStartImage();
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisible(View.INVISIBLE, View.VISIBLE);
                updateStartImage();
                break;
        }
    }

    /**
     * While preparing, the spinner is shown and the thumbnail is GONE, so it takes no layout
     * space.
     */
    public void changeUiToPreparingShow() {
        switch (currentScreen) {
            case SCREEN_LAYOUT_NORMAL:
            case SCREEN_LAYOUT_LIST:
                setAllControlsVisible(View.VISIBLE, View.GONE);
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisible(View.VISIBLE, View.GONE);
                break;
        }
    }

    public void changeUiToPreparingClear() {
        switch (currentScreen) {
            case SCREEN_LAYOUT_NORMAL:
            case SCREEN_LAYOUT_LIST:
                setAllControlsVisible(View.VISIBLE, View.VISIBLE);
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisible(View.VISIBLE, View.VISIBLE);
                break;
        }
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        // Hides both the spinner and the thumbnail as soon as the base class reports the media
        // prepared, in any screen mode.
        setAllControlsVisible(View.INVISIBLE, View.INVISIBLE);
    }

    public void changeUiToPlayingShow() {
        switch (currentScreen) {
            case SCREEN_LAYOUT_NORMAL:
            case SCREEN_LAYOUT_LIST:
                setAllControlsVisible(View.INVISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisible(View.INVISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
        }
    }

    public void changeUiToPlayingClear() {
        switch (currentScreen) {
            case SCREEN_LAYOUT_NORMAL:
            case SCREEN_LAYOUT_LIST:
                setAllControlsVisible(View.INVISIBLE, View.INVISIBLE);
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisible(View.INVISIBLE, View.INVISIBLE);
                break;
        }
    }

    public void changeUiToPauseShow() {
        switch (currentScreen) {
            case SCREEN_LAYOUT_NORMAL:
            case SCREEN_LAYOUT_LIST:
                setAllControlsVisible(View.INVISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisible(View.INVISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
        }
    }

    public void changeUiToPauseClear() {
        switch (currentScreen) {
            case SCREEN_LAYOUT_NORMAL:
            case SCREEN_LAYOUT_LIST:
                setAllControlsVisible(View.INVISIBLE, View.INVISIBLE);
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisible(View.INVISIBLE, View.INVISIBLE);
                break;
        }
    }

    /**
     * The spinner shows over the video while buffering, and the start image is not touched.
     */
    public void changeUiToPlayingBufferingShow() {
        switch (currentScreen) {
            case SCREEN_LAYOUT_NORMAL:
            case SCREEN_LAYOUT_LIST:
                setAllControlsVisible(View.VISIBLE, View.INVISIBLE);
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisible(View.VISIBLE, View.INVISIBLE);
                break;
        }
    }

    public void changeUiToPlayingBufferingClear() {
        switch (currentScreen) {
            case SCREEN_LAYOUT_NORMAL:
            case SCREEN_LAYOUT_LIST:
                setAllControlsVisible(View.VISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisible(View.VISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
        }
    }


    /**
     * At completion the thumbnail is GONE rather than shown again, and updateStartImage switches
     * the start button to the play icon.
     */
    public void changeUiToCompleteShow() {
        switch (currentScreen) {
            case SCREEN_LAYOUT_NORMAL:
            case SCREEN_LAYOUT_LIST:
                setAllControlsVisible(View.INVISIBLE, View.GONE);
                updateStartImage();
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisible(View.INVISIBLE, View.GONE);
                updateStartImage();
                break;
        }
    }

    public void changeUiToCompleteClear() {
        switch (currentScreen) {
            case SCREEN_LAYOUT_NORMAL:
            case SCREEN_LAYOUT_LIST:
                setAllControlsVisible(View.INVISIBLE, View.VISIBLE);
                updateStartImage();
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisible(View.INVISIBLE, View.VISIBLE);
                updateStartImage();
                break;
        }
    }

    /**
     * Hides both views; since the state is error, updateStartImage keeps the start icon it last
     * set.
     */
    public void changeUiToError() {
        switch (currentScreen) {
            case SCREEN_LAYOUT_NORMAL:
            case SCREEN_LAYOUT_LIST:
                setAllControlsVisible(View.INVISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisible(View.INVISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
        }
    }

    /**
     * The first argument sets the spinner's visibility and the second the thumbnail's. Every
     * changeUiTo method passes the same values for normal, list and fullscreen, and does nothing
     * for any other screen value.
     */
    public void setAllControlsVisible(int loading, int thumb) {
        loadingProgressBar.setVisibility(loading);
        thumbImageView.setVisibility(thumb);
    }

    /**
     * Shows the pause icon while playing and the play icon in every other state except error,
     * which keeps whatever icon was last set.
     */
    public void updateStartImage() {
        if (currentState == CURRENT_STATE_PLAYING) {
            startButton.setImageResource(R.drawable.jc_click_pause_selector);
        } else if (currentState != CURRENT_STATE_ERROR) {
            startButton.setImageResource(R.drawable.jc_click_play_selector);
        }
    }
}
