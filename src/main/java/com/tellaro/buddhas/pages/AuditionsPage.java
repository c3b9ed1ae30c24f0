/*
 * Previews a recorded audio clip from a URL in the Intent extras while drawing a waveform, and
 * lets the user play or pause it, return a reset request, or go on to an editing page. Playback
 * starts one second after onCreate. play() builds a fresh stream player, links it to the waveform
 * view's list and starts both. Delegate callbacks set playeEnd and enable or disable the play
 * button, and that flag decides whether a tap toggles pause or rebuilds the player. The three
 * buttons share one lastClick time to ignore rapid taps, and an accepted result from the editing
 * page is passed back to this page's caller.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;
import com.piterwilson.audio.MP3RadioStreamDelegate;
import com.piterwilson.audio.MP3RadioStreamPlayer;
import com.shuyu.waveview.AudioWaveView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AuditionsPage extends BaseActivity implements MP3RadioStreamDelegate {
    public static final int REQUEST_AUDIO_SETTING = 0x02;

    TextView    timeText = null;
    AudioWaveView audioWave = null;
    View        lineView = null;

    ImageView	payImg = null;
    ImageView   resetImg = null;
    ImageView	useImg = null;

    int widthPixels = 1080;

    String      audio_url = null;
    String 	    audio_time = null;

    MP3RadioStreamPlayer 	player = null;

    /**
     * Set on stop, on error and when play() throws, and cleared when playback starts; it makes the
     * next payImg tap rebuild the player.
     */
    boolean		playeEnd  = false;

    /**
     * Time of the latest tap on any of the three buttons, shared so that one debounce window
     * covers them all; zero means no tap yet.
     */
    long lastClick;

    int timer = 0;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private static final int WHAT = 101;
    private long curTime = 0;
    private boolean isPause = false;
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auditions_page);

        RegHelper.setStatuBarPage(getApplication(), findViewById(R.id.statusBarView));

        widthPixels = getResources().getDisplayMetrics().widthPixels;
        audio_url = getIntent().getExtras().getString("audio_url");
        audio_time = getIntent().getExtras().getString("audio_time");

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("试听");

        timeText = (TextView)findViewById(R.id.timeText);
        audioWave = (AudioWaveView) findViewById(R.id.audioWave);
        lineView = findViewById(R.id.lineView);

        payImg = (ImageView)findViewById(R.id.payImg);
        resetImg = (ImageView)findViewById(R.id.resetImg);
        useImg = (ImageView)findViewById(R.id.useImg);

        // The first play() runs one second after creation; onDestroy removes it if the page closes
        // sooner.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }, 1000);

        payImg.setEnabled(false);

        payImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap takes effect only if more than 1000 ms have passed since the previous tap,
                // and lastClick is updated even for ignored taps, so taps at t, t+600 and t+1200
                // ms act only on the first, because each gap is 600 ms.
                if (0 == lastClick || System.currentTimeMillis() - lastClick > 1000) {
                    if (playeEnd) {
                        stop();
                        payImg.setSelected(false);
                        play();
                    }else{
                        if (player.isPause()) {
                            payImg.setSelected(false);
                            player.setPause(false);
                        } else {
                            payImg.setSelected(true);
                            player.setPause(true);
                        }
                    }
                }
                lastClick = System.currentTimeMillis();
            }
        });

        resetImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == lastClick || System.currentTimeMillis() - lastClick > 1000) {
                    // A player must already exist, so taps before the delayed play() has run do
                    // nothing; the caller gets RESULT_OK with audio_restet set to true.
                    if (player != null) {
                        Intent intent = new Intent();
                        intent.putExtra("audio_restet", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                lastClick = System.currentTimeMillis();
            }
        });

        useImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == lastClick || System.currentTimeMillis() - lastClick > 1000) {
                    if (player != null) {
                        // The waveform and playback are stopped before the editing page opens, and
                        // that page gets the same URL and duration string.
                        audioWave.stopView();
                        stop();
                        Intent intent = new Intent(AuditionsPage.this, EdiAudioPage.class);
                        intent.putExtra("audio_url", audio_url);
                        intent.putExtra("audio_time", audio_time);
                        startActivityForResult(intent, REQUEST_AUDIO_SETTING);
                    }
                }
                lastClick = System.currentTimeMillis();
            }
        });
    }

    private void play() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        player = new MP3RadioStreamPlayer();
        player.setUrlString(audio_url);
        player.setDelegate(this);

        // xSpace is the screen width divided by the value AudioPage.dip2px returns for 1; for
        // example, 1080 and 3 give 360.
        int xSpace = AudioPage.getScreenWidth(this) / AudioPage.dip2px(this, 1);
        // The waveform view's own list is handed to the player along with that spacing, and
        // startView begins drawing it.
        player.setDataList(audioWave.getRecList(), xSpace);
        LogUtils.e("bitmap", "audioWave.getRecList()" + audioWave.getRecList().toString());
        audioWave.startView();

        try {
            player.play();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the button is marked as ended and enabled, so the next tap tries again
            // through play().
            playeEnd = true;
            payImg.setSelected(true);
            payImg.setEnabled(true);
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
        // Removing pending callbacks cancels the delayed first play() if the page closes within a
        // second; the waveform is stopped before the player is stopped and released.
        mHandler.removeCallbacksAndMessages(null);
        audioWave.stopView();
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an editing result with audio_setting set to true is forwarded: the same Intent
        // becomes this page's result, and the page closes so the choice reaches whoever opened it.
        if (requestCode == REQUEST_AUDIO_SETTING && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("audio_setting", false)) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onRadioPlayerPlaybackStarted(final MP3RadioStreamPlayer player) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playeEnd = false;
                payImg.setEnabled(true);
                // The time label is filled with the duration string from the extras only once
                // playback has actually started.
                timeText.setText(audio_time);
            }
        });
    }

    @Override
    public void onRadioPlayerStopped(MP3RadioStreamPlayer player) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playeEnd = true;
                payImg.setSelected(true);
                payImg.setEnabled(true);
            }
        });
    }

    @Override
    public void onRadioPlayerError(MP3RadioStreamPlayer player) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An error sets playeEnd, so the next payImg tap rebuilds the player.
                playeEnd = true;
                payImg.setEnabled(true);
            }
        });
    }

    @Override
    public void onRadioPlayerBuffering(MP3RadioStreamPlayer player) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Buffering disables the button, and the started, stopped and error callbacks
                // enable it again.
                payImg.setEnabled(false);
            }
        });
    }
}
