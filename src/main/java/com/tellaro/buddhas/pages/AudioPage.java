/*
 * Records an MP3 voice clip of 10 seconds to 5 minutes, shows the elapsed time, then lets the user
 * audition it, re-record it or pass it to the edit page. One button toggles between start and stop
 * through flag. resolveRecord creates the file and starts the recorder, wave view and chronometer.
 * A manual stop prepares mediaPlayer only to read the clip's length. The chronometer tick
 * auto-stops at 5 minutes and sets autoStopped, so later code uses a fixed "05:00".
 * resolveResetPlay returns every piece of state and UI to the start. It runs on Home, screen off,
 * onPause during recording, a failed stop and an "audio_restet" result.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;
import com.czt.mp3recorder.MP3Recorder;
import com.shuyu.waveview.AudioWaveView;
import com.shuyu.waveview.FileUtils;

import java.io.File;
import java.io.IOException;

public class AudioPage extends BaseActivity {

    AudioWaveView audioWave = null;
    MP3Recorder mRecorder;
    View lineView = null;
    TextView timeTitle = null;
    TextView timeText = null;
    Chronometer timeChron = null;
    ImageView payImg = null;
    TextView bottom_title = null;
    FrameLayout bottomFrame = null;
    FrameLayout completeFrame = null;
    ImageView auditionsImg = null;
    ImageView resetImg = null;
    ImageView useImg = null;
    String filePath;
    /**
     * A single timestamp shared by all four buttons, so a tap within one second of any earlier tap
     * on any of them is ignored. It is updated even for ignored taps, so repeated quick taps keep
     * being dropped.
     */
    long lastClick;
    /**
     * 1080 is only a starting value; onCreate replaces it with the real display width before the
     * bottom bar is sized.
     */
    int widthPixels = 1080;
    /**
     * true means the next record-button tap starts recording; false means it stops recording and
     * checks the clip.
     */
    boolean flag = true;
    boolean mIsRecord = false;
    /**
     * Set only by the 5-minute auto-stop and cleared only by resolveResetPlay. While it is true,
     * the audition and use buttons send "05:00" instead of a player duration.
     */
    boolean autoStopped = false;
    /**
     * One player for the whole page. It is prepared on a manual stop to read the duration, reset
     * in resolveResetPlay so it can accept a new data source, and released in onDestroy.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Used for both AuditionsPage and EdiAudioPage; onActivityResult reads the result extras, not
     * the caller, to decide what to do.
     */
    public static final int REQUEST_AUDIO_SETTING = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_page);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕不灭
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);//监听Home键
        // Both receivers are registered here and unregistered in onDestroy. Each one resets the
        // page without checking whether a recording is running.
        registerReceiver(homePressReceiver, intentFilter);
        IntentFilter screenOff = new IntentFilter(Intent.ACTION_SCREEN_OFF);//监听电源
        registerReceiver(screenOffReceiver, screenOff);
        RegHelper.setStatuBarPage(this.getApplication(), findViewById(R.id.statusBarView));
        widthPixels = this.getResources().getDisplayMetrics().widthPixels;
        ((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.appTitle)).setText("语音录制");
        audioWave = (AudioWaveView) findViewById(R.id.audioWave);
        lineView = findViewById(R.id.lineView);
        timeTitle = (TextView) findViewById(R.id.timeTitle);
        timeText = (TextView) findViewById(R.id.timeText);
        timeChron = (Chronometer) findViewById(R.id.timeChron);
        payImg = (ImageView) findViewById(R.id.payImg);
        bottom_title = (TextView) findViewById(R.id.bottom_title);
        completeFrame = (FrameLayout) findViewById(R.id.completeFrame);
        bottomFrame = (FrameLayout) findViewById(R.id.bottomFrame);

        // The bottom bar is 136/750 of the screen width tall; for example, 1080 px wide gives
        // 1080*136/750 = 195 px after integer division.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, widthPixels * 136 / 750);
        lp.gravity = Gravity.BOTTOM;
        bottomFrame.setLayoutParams(lp);

        auditionsImg = (ImageView) findViewById(R.id.auditionsImg);
        resetImg = (ImageView) findViewById(R.id.resetImg);
        useImg = (ImageView) findViewById(R.id.useImg);

        payImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first tap ever passes because lastClick is 0. After that, a tap must come
                // more than 1000 ms after the previous one.
                if (0 == lastClick || (System.currentTimeMillis() - lastClick) > 1 * 1000) {
                    if (flag) {
                        flag = false;
                        payImg.setSelected(true);
                        timeTitle.setText("录制中");
                        bottom_title.setText("点击完成录制");
                        timeText.setVisibility(View.GONE);
                        timeChron.setVisibility(View.VISIBLE);
                        resolveRecord();
                    } else {
                        // flag goes back to true before any check, so whichever way the stop
                        // branch ends, the next accepted tap takes the start branch.
                        flag = true;
                        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
                            doToast("文件不存在");
                            return;
                        }
                        try {
                            // The player is prepared on the new file only to learn its length. If
                            // that fails, the recorder is stopped and the page reset.
                            mediaPlayer.setDataSource(filePath);
                            mediaPlayer.prepare();
                            mediaPlayer.getDuration();
                        } catch (IOException e) {
                            e.printStackTrace();
                            doToast("录音出现异常");
                            resolveStopRecord();
                            resolveResetPlay();
                            return;
                        }
                        // Clips shorter than 10 000 ms are refused: for example, 9 800 ms shows a
                        // toast, stops the recorder and resets the page. 10 000 ms or more hides
                        // the record button and shows the finished controls.
                        if (mediaPlayer.getDuration() >= 10 * 1000) {
                            payImg.setSelected(false);
                            payImg.setEnabled(false);
                            payImg.setVisibility(View.GONE);
                            resolveStopRecord();
                            timeTitle.setText("录制时长");
                            bottom_title.setText(" ");
                            completeFrame.setVisibility(View.VISIBLE);
                            LogUtils.e("position", "mediaPlayer.getDuration()--" + mediaPlayer.getDuration());
                            timeText.setVisibility(View.VISIBLE);
                            timeChron.setVisibility(View.GONE);
                            timeText.setText(formatTime(mediaPlayer.getDuration()));
                            timeChron.stop();
                            // Resetting the base after a manual stop keeps the tick listener's
                            // 5-minute check false, so the player's duration is shown instead.
                            timeChron.setBase(SystemClock.elapsedRealtime());
                        } else {
                            doToast("录制时间需大于10秒");
                            resolveStopRecord();
                            resolveResetPlay();
                        }
                    }
                }
                lastClick = System.currentTimeMillis();
            }
        });
        timeChron.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                // Auto-stop at 5 minutes. autoStopped is set here, so later checks use the fixed
                // "05:00". The player was never prepared on this path.
                if (SystemClock.elapsedRealtime() - timeChron.getBase() > (5 * 60 * 1000)) {
                    // The recorder is stopped before any UI changes, and the record button is
                    // disabled so no further toggle can happen until a reset.
                    resolveStopRecord();
                    autoStopped = true;
                    timeChron.stop();
                    timeChron.setVisibility(View.GONE);
                    timeText.setVisibility(View.VISIBLE);
                    completeFrame.setVisibility(View.VISIBLE);
                    timeText.setText("05:00");
                    payImg.setVisibility(View.GONE);
                    payImg.setSelected(false);
                    payImg.setEnabled(false);
                    timeTitle.setText("录制时长");
                    bottom_title.setText("");
                }
            }
        });
        auditionsImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == lastClick || (System.currentTimeMillis() - lastClick) > 1 * 1000) {
                    // The clip path and a mm:ss string go to the audition page; its result comes
                    // back under REQUEST_AUDIO_SETTING.
                    Intent audition_intent = new Intent(AudioPage.this, AuditionsPage.class);
                    audition_intent.putExtra("audio_url", filePath);
                    // The tick listener's auto-stop flag tells an auto-stopped clip,
                    // which has no prepared duration, from a manually stopped one.
                    if (autoStopped) {
                        audition_intent.putExtra("audio_time", "05:00");
                    } else {
                        audition_intent.putExtra("audio_time", formatTime(mediaPlayer.getDuration()));
                    }
                    LogUtils.e("audio_time", "audio_time--" + mediaPlayer.getDuration());
                    LogUtils.e("audio_time", "audio_time111--" + formatTime(mediaPlayer.getDuration()));
                    startActivityForResult(audition_intent, REQUEST_AUDIO_SETTING);
                }
                lastClick = System.currentTimeMillis();
            }
        });
        resetImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == lastClick || (System.currentTimeMillis() - lastClick) > 1 * 1000) {
                    // Discards the finished clip from the UI so a new recording can start; the
                    // file on disk is not deleted here.
                    resolveResetPlay();
                }
                lastClick = System.currentTimeMillis();
            }
        });
        useImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == lastClick || (System.currentTimeMillis() - lastClick) > 1 * 1000) {
                    // Gives the edit page the same path and time extras as the audition page. An
                    // OK result with "audio_setting" true is passed back up.
                    Intent intent = new Intent(AudioPage.this, EdiAudioPage.class);
                    intent.putExtra("audio_url", filePath);
                    if (autoStopped) {
                        intent.putExtra("audio_time", "05:00");
                    } else {
                        intent.putExtra("audio_time", formatTime(mediaPlayer.getDuration()));
                    }
                    startActivityForResult(intent, REQUEST_AUDIO_SETTING);
                }
                lastClick = System.currentTimeMillis();
            }
        });
    }

    /**
     * Before API 19, passes View.GONE as the system UI visibility value. From API 19 on, hides
     * navigation and the status bar with sticky immersive mode.
     */
    private void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Checks that the directory from FileUtils.getAppPath exists or can be created, and returns
     * with a toast otherwise. Then it names the clip "<current millis>.mp3" through PictureUtil
     * under "audio".
     */
    private void resolveRecord() {
        filePath = FileUtils.getAppPath();
        File file = new File(filePath);
        if (!file.exists() && !file.mkdirs()) {
            doToast("创建文件失败");
            return;
        }

        int size = dip2px(this, 1);
        filePath = PictureUtil.getSaveFilePath("audio", System.currentTimeMillis() + ".mp3");

        mRecorder = new MP3Recorder(new File(filePath));

        // The wave data length is half the screen width in pixels divided by 1 dp in pixels. For
        // example, 1080 px at density 3: dip2px gives (int)(3 + 0.5) = 3, and 540 / 3 = 180.
        int duration = getScreenWidth(this) / size;
        mRecorder.setDataList(audioWave.getRecList(), duration);

        // The no-argument Handler binds to the looper of the thread running this method, which is
        // the click thread here, so error toasts and resets run there.
        mRecorder.setErrorHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 22: recorder error message (no microphone permission)
                if (msg.what == 22) {
                    doToast("没有麦克风权限");
                    resolveError();
                }
            }
        });

        // If starting fails, resolveError deletes the partly created file and resets the page; the
        // chronometer is never started.
        try {
            mRecorder.start();
            audioWave.startView();
        } catch (IOException e) {
            e.printStackTrace();
            doToast("录音出现异常");
            resolveError();
            return;
        }
        // The base is set only after the recorder has started, so the 5-minute tick check counts
        // from the actual start of recording. mIsRecord lets onPause detect the active recording.
        timeChron.setBase(SystemClock.elapsedRealtime());
        timeChron.start();
        mIsRecord = true;
        LogUtils.e("filePath", "filePath--" + filePath);
    }

    /**
     * Stops the recorder only if one exists and is recording; setPause(false) comes before stop.
     * mIsRecord is cleared in every case.
     */
    private void resolveStopRecord() {
        if (mRecorder != null && mRecorder.isRecording()) {
            mRecorder.setPause(false);
            mRecorder.stop();
        }
        mIsRecord = false;
    }

    /**
     * Brings the page back to its start: no file path, the start tap next, no auto-stop, an empty
     * player, the idle texts and a hidden chronometer with a fresh base. It does not stop the
     * recorder, so callers that may be recording call resolveStopRecord first.
     */
    private void resolveResetPlay() {
        filePath = "";
        flag = true;
        autoStopped = false;
        mediaPlayer.reset();
        audioWave.stopView();
        payImg.setSelected(false);
        payImg.setEnabled(true);
        payImg.setVisibility(View.VISIBLE);
        timeTitle.setText("最大可录制时长");
        bottom_title.setText("点击开始录制");
        completeFrame.setVisibility(View.GONE);
        timeText.setVisibility(View.VISIBLE);
        timeText.setText("5分钟");
        timeChron.setVisibility(View.GONE);
        timeChron.stop();
        timeChron.setBase(SystemClock.elapsedRealtime());
    }

    /**
     * Deletes the file while filePath still holds it, then stops the recorder and wave view if
     * recording is still running, then resets everything else.
     */
    private void resolveError() {
        FileUtils.deleteFile(filePath);
        filePath = "";
        if (mRecorder != null && mRecorder.isRecording()) {
            mRecorder.stop();
            audioWave.stopView();
        }
        resolveResetPlay();
    }

    /**
     * Reacts only to a system-dialog close whose "reason" extra is "homekey"; other reasons and a
     * missing reason are ignored.
     */
    private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    System.out.println("home键监听");
                    resolveResetPlay();
                }
            }
        }
    };

    /**
     * Turning the screen off resets the page the same way as the Home key.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                System.out.println("电源键监听");
                resolveResetPlay();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground stops an active recording and resets the page.
        if (mIsRecord) {
            resolveStopRecord();
            resolveResetPlay();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers from onCreate are unregistered, then the player is released; it must not
        // be used after this.
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(homePressReceiver);
        mediaPlayer.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks use the same request code but different extras. "audio_setting" true passes
        // the data up and finishes; "audio_restet" true resets the page for a new recording.
        if (requestCode == REQUEST_AUDIO_SETTING) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("audio_setting", false)) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
        if (requestCode == REQUEST_AUDIO_SETTING) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("audio_restet", false)) {
                resolveResetPlay();
            }
        }
    }

    /**
     * Turns milliseconds into mm:ss, for example 75 500 ms → 75 s →
     * "01:15". More than 99 minutes prints three digits.
     */
    public String formatTime(int time) {
        // Integer division drops the milliseconds, so 999 ms prints "00:00" and 10 999 ms prints
        // "00:10".
        time = time / 1000;
        int minute = time / 60;
        String minuteStr = minute + "";
        if (minuteStr.length() < 2) minuteStr = "0" + minuteStr;
        int second = time % 60;
        String secondStr = second + "";
        if (secondStr.length() < 2) secondStr = "0" + secondStr;
        return minuteStr + ":" + secondStr;
    }

    /**
     * Returns half of the display width in pixels; resolveRecord divides it by 1 dp to size the
     * wave data.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels / 2;
    }

    //获取屏幕的高度
    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 1 dp at density 2.75 gives
     * (int)3.25 = 3.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
