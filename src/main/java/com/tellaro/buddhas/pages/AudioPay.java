/*
 * Plays an audio stream from a URL passed in the Intent extras, showing a picture, a title, a
 * total time label, a play/pause button and a seek bar. onCreate reads the extras and wires the
 * views, then starts playback after a one-second delay. A background Timer polls the player's
 * position every second to move the seek bar and the time label. The player reports back through
 * the delegate callbacks, which set the shared playeEnd flag and enable or disable the controls;
 * that flag and the seek bar's enabled state decide what a tap or a timer tick does. onDestroy
 * cancels the timer and any pending start, then releases the player.
 */
package com.tellaro.buddhas.pages;

import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;
import com.piterwilson.audio.MP3RadioStreamDelegate;
import com.piterwilson.audio.MP3RadioStreamPlayer;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPay extends BaseActivity implements MP3RadioStreamDelegate {

    TextView    shareText = null;
    ImageView   headerImage = null;
    TextView    nameText = null;
    TextView    contentText = null;
    TextView    doTime = null;
    SeekBar		seek_progress = null;
    TextView    lengthTime = null;

    ImageView	payImg = null;

    FrameLayout	bottomFrame = null;
    ImageView   comitImg = null;
    ImageView   modifyImg = null;

    int widthPixels = 1080;

    String      pic_url = "";
    String      audio_url = "";
    String      audio_text = "";
    String      audio_time = "";

    MP3RadioStreamPlayer 	player = null;
    Timer					timer	= null;
    Handler					playHandler	= new Handler();

    /**
     * Set by the stopped and error callbacks and cleared when playback starts; while true, a
     * payImg tap rebuilds the player instead of toggling pause, and seeking and timer updates are
     * skipped.
     */
    boolean					playeEnd	= false;
    /**
     * True only while the user drags the seek bar, so the timer does not move the thumb out from
     * under the finger.
     */
    boolean					seekBarTouch	= false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_pay_page);

        RegHelper.setStatuBarPage(getApplication(), findViewById(R.id.statusBarView));

        widthPixels = getResources().getDisplayMetrics().widthPixels;
        pic_url = getIntent().getExtras().getString("pic_url");
        audio_url = getIntent().getExtras().getString("audio_url");
        audio_text = getIntent().getExtras().getString("audio_text");
        audio_time = getIntent().getExtras().getString("audio_time");

        shareText = (TextView)findViewById(R.id.shareText);
        headerImage = (ImageView)findViewById(R.id.headerImage);
        nameText = (TextView)findViewById(R.id.nameText);
        contentText = (TextView)findViewById(R.id.contentText);
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        doTime = (TextView)findViewById(R.id.doTime);
        seek_progress = (SeekBar)findViewById(R.id.seek_progress);
        lengthTime = (TextView)findViewById(R.id.lengthTime);


        payImg = (ImageView)findViewById(R.id.payImg);

        comitImg = (ImageView)findViewById(R.id.comitImg);
        modifyImg = (ImageView)findViewById(R.id.modifyImg);

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Playback begins one second after creation; onDestroy removes this callback so it cannot
        // fire on a closed page.
        playHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, 1000);

        // Both controls stay disabled until onRadioPlayerPlaybackStarted enables them.
        payImg.setEnabled(false);
        seek_progress.setEnabled(false);

        TCUtils.showCirclepicWithUrl(this, headerImage, pic_url, R.drawable.head_photo_default);

        nameText.setText(audio_text);
        lengthTime.setText(audio_time);

        seek_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekBarTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBarTouch = false;
                if (!playeEnd) {
                    // Progress uses the same scale as the max taken from getDuration, so the
                    // dragged value is passed straight to the player as a position.
                    player.seekTo(seekBar.getProgress());
                }
            }
        });

        // The Timer runs on its own thread, first after one second and then every second, so all
        // view updates are posted through runOnUiThread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtils.e("------", "timer.schedule(new TimerTask()  playeEnd" + playeEnd + " player " + (player == null) + "  seek_progress " +(!seek_progress.isEnabled()));
                // The seek bar's enabled state also serves as the "playing" signal: buffering,
                // stop and error disable it, so polling pauses in those states.
                if (!playeEnd && player != null && seek_progress.isEnabled()) {
                    LogUtils.e("------", "timer.schedule(new TimerTask()");
                    final long curPos = player.getCurPosition();
                    // A zero position is skipped so the bar is not pulled back to the start before
                    // the player reports progress; doTime shows the position as a plain number.
                    if (curPos > 0 && !seekBarTouch) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                seek_progress.setProgress((int) curPos);
                                doTime.setText(String.valueOf(curPos));
                            }
                        });
                    }
                }
            }
        }, 1000, 1000);

        payImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After the end, a new player is built through play(). Otherwise the tap only
                // toggles pause, and the seek bar stays enabled while paused and after resume.
                if (playeEnd) {
                    stop();
                    payImg.setSelected(false);
                    seek_progress.setEnabled(true);
                    play();
                }else{
                    if (player.isPause()) {
                        payImg.setSelected(false);
                        player.setPause(false);
                        seek_progress.setEnabled(true);
                    } else {
                        payImg.setSelected(true);
                        player.setPause(true);
                        seek_progress.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Any earlier player is stopped and released before a new one is built, so only one stream
     * exists at a time; an IOException from play() is only printed and changes no flags or
     * controls here.
     */
    private void play() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        player = new MP3RadioStreamPlayer();
        player.setUrlString(audio_url);
        player.setDelegate(this);

        try {
            player.play();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stop() {
        // playback only starts after a delay, so the player may not exist yet
        if (player != null) {
            player.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Clearing pending callbacks cancels the delayed first play() if the page closes within
        // its first second.
        playHandler.removeCallbacksAndMessages(null);
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onRadioPlayerPlaybackStarted(final MP3RadioStreamPlayer player) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playeEnd = false;
                payImg.setEnabled(true);
                // The duration is cast to int and becomes the seek bar max; the timer sets
                // progress on the same scale.
                seek_progress.setMax((int) player.getDuration());
                seek_progress.setEnabled(true);
            }
        });
    }

    @Override
    public void onRadioPlayerStopped(MP3RadioStreamPlayer player1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playeEnd = true;
                // Selected matches the look the click handler gives a paused player, and playeEnd
                // makes the next tap restart from the beginning.
                payImg.setSelected(true);
                payImg.setEnabled(true);
                seek_progress.setEnabled(false);
            }
        });
    }

    @Override
    public void onRadioPlayerError(MP3RadioStreamPlayer player1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An error sets playeEnd, so the next tap rebuilds the player.
                playeEnd = true;
                payImg.setEnabled(true);
                seek_progress.setEnabled(false);
            }
        });
    }

    @Override
    public void onRadioPlayerBuffering(MP3RadioStreamPlayer player1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While buffering, both controls are disabled, and the timer also stops updating
                // because it checks the seek bar's enabled state; only the started, stopped and
                // error callbacks enable payImg again.
                payImg.setEnabled(false);
                seek_progress.setEnabled(false);
            }
        });
    }
}
