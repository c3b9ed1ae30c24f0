/*
 * Runs one meditation session screen: an optional preparation countdown, then the meditation
 * countdown, with a start voice, looping background music and an end voice, all played through one
 * MediaPlayer. A TimerHelper calls process() on each tick. process() takes 1000 ms off prepareTime
 * until it runs out, then off timing, and sends messages to handler; handleMessage() updates the
 * text views and sets playUrlType. playUrlType is the shared state that startMusic(),
 * onCompletion() and onError() read to pick the next clip, so each caller sets it before calling
 * startMusic(). When timing runs out, the end voice plays and RepairBackPage is opened with the
 * session length in seconds.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.tools.TimerHelper;
import com.tellaro.buddhas.utils.RegHelper;

import java.io.IOException;

public class RepairMeditationStartPage extends BaseActivity implements TimerHelper.TimerProcessor,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    MediaPlayer mediaPlayer = null;

    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    TextView txtTiming = null;
    TextView txtTimingStatus = null;

    int startVoice = -1;				//开始打坐语音
    int endVoice = -1;					//结束打坐语音
    int backmusic = -1;					//打坐背景音乐
    /**
     * Session length in whole seconds. It is taken once in onCreate from timing before the
     * countdown lowers timing, and is sent to RepairBackPage as total_stat.
     */
    int total_stat = 0;

    long timing = -1;					   //打坐总时间(毫秒)
    long prepareTime = -1;				//准备时间(毫秒)

    TimerHelper timerHelper;
    LoadingDialog loadDialog = null;

    /**
     * Chooses the clip that startMusic() loads next, as one of the three constants below.
     */
    private int playUrlType = TRANCULLO;
    private static final int BEGINMEDITATION = 0x00;	//开始打坐语音
    private static final int TRANCULLO = 0x01;	//打坐背景音乐
    private static final int ENDMEDITATION = 0x02;  //结束打坐语音

    /**
     * Handles the timer messages: 10010 shows a remaining-time string, 10011 ends the preparation
     * countdown, and 10012 ends the meditation.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch(msg.what) {
                case 10010:
                    txtTiming.setText((String)msg.obj);
                    break;
                case 10011:
                    txtTimingStatus.setText("当前打坐倒计时");
                    // timing has not been lowered yet at this point, so the full session length
                    // shows, e.g. 00:20:00 for a 20-minute session.
                    txtTiming.setText(setSecond(timing));
                    // The start voice plays first. startMusic() falls back to background music
                    // when startVoice is missing, and onCompletion() switches to background music
                    // afterwards.
                    playUrlType = BEGINMEDITATION;
                    startMusic();
                    break;
                case 10012:
                    doToast("打坐结束");
                    txtTiming.setText((String)msg.obj);
                    playUrlType = ENDMEDITATION;
                    startMusic();
                    // Opens the result page after 3 seconds even if the end voice is still
                    // playing; isFinishing() skips this when the page has already closed.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing()) {
                                startRepairPage();
                            }
                        }
                    },3000);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_meditation_start_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        Intent intent = getIntent();
        startVoice = intent.getIntExtra("startVoice", -1);		//开始打坐语音（本地资源id）
        endVoice   = intent.getIntExtra("endVoice", -1);		//结束打坐语音（本地资源id）
        prepareTime= 	parseString(intent.getStringExtra("prepareTime"));	//打坐准备时间
        timing 	   = 	parseString(intent.getStringExtra("timing")); // 打坐总时间
        backmusic  = intent.getIntExtra("backmusic", -1);		//打坐背景（本地资源id）

        // "00:30:00" gives timing 1800000 ms and total_stat 1800.
        total_stat = (int)(timing / 1000);		// 打坐多少秒
        // parseString() returns -1 for a string without exactly three colon-separated parts, so
        // that case also ends here.
        if(timing <= 0) {
            doToast("打坐时间错误，请重新选择");
            finish();
            return;
        }

        loadDialog = new LoadingDialog(this);
        LinearLayout titleLayout = (LinearLayout)findViewById(R.id.titleLayout);
        titleLayout.setBackgroundColor(0x00FFFFFF);

        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        appBack.setImageResource(R.drawable.headbar_white_back);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView appTitle = (TextView)findViewById(R.id.appTitle);
        appTitle.setTextColor(Color.WHITE);
        appTitle.setText("打坐");

        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataImage = (ImageView)findViewById(R.id.dataImage);
        dataText = (TextView)findViewById(R.id.dataText);

        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        txtTiming = (TextView)findViewById(R.id.txtTiming);
        txtTimingStatus = (TextView)findViewById(R.id.txtTimingStatus);

        // One player is reused for every clip, and these listeners drive the chain from one clip
        // to the next.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);

        // With no preparation time, the meditation countdown and start voice begin at once;
        // otherwise the start voice waits for message 10011.
        int flag = 0;
        if(prepareTime <= 0) {
            flag = 1;
        }
        switch (flag) {
            case 0:
                playUrlType = BEGINMEDITATION;
                txtTimingStatus.setText("准备时间倒计时");
                txtTiming.setText(setSecond(prepareTime));
                break;
            case 1:
                playUrlType = BEGINMEDITATION;
                txtTimingStatus.setText("当前打坐倒计时");
                txtTiming.setText(setSecond(timing));
                break;
        }

        if(prepareTime <= 0) {
            startMusic();
        }

        // Each process() call takes 1000 ms off the active countdown.
        timerHelper = new TimerHelper(1000, 1000, this);
        timerHelper.startTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Loads the clip chosen by playUrlType from the app's resources by id and prepares it
     * asynchronously; onPrepared() then starts playback. A missing background track (backmusic <
     * 0) leaves the player reset and silent, and a missing end voice opens the result page at
     * once.
     */
    public void startMusic() {
        if (null == mediaPlayer) {
            return;
        }
        // A negative startVoice means no start voice was passed, so playback goes straight to
        // background music.
        if (playUrlType == BEGINMEDITATION && startVoice < 0) {
            playUrlType = TRANCULLO;
        }
        try {
            // reset() returns the player to the idle state so that a new data source can be set
            // after the previous clip.
            mediaPlayer.reset();
            switch (playUrlType) {
                case TRANCULLO:
                    if(backmusic < 0) {
                        return;
                    }
                    mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + backmusic));
                    break;
                case BEGINMEDITATION:
                    mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + startVoice));
                    break;
                case ENDMEDITATION:
                    if(endVoice < 0) {
                        startRepairPage();
                        pauseMusic();
                        return ;
                    }
                    mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + endVoice));
                    break;
            }

            // Returns at once; onPrepared() or onError() carries on when preparation ends.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void pauseMusic() {
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void startRepairPage() 	{
        Intent intent = new Intent(this, RepairBackPage.class);
        intent.putExtra("htype", 3);
        intent.putExtra("rtype", 0);
        intent.putExtra("rid", 0);
        intent.putExtra("rname", "");
        intent.putExtra("total_stat", total_stat);
        intent.putExtra("taskplan", 0);
        startActivity(intent);
        finish();
    }

    /**
     * Chains the clips: the start voice is followed by background music, background music restarts
     * itself to loop, and the end voice opens the result page.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if(playUrlType == BEGINMEDITATION) {
            playUrlType = TRANCULLO;
            startMusic();
        }else if(playUrlType == ENDMEDITATION) {
            startRepairPage();
        }else if (playUrlType == TRANCULLO) {
            startMusic();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion().
     * A failed background track is retried after one second instead of at once.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if(playUrlType == BEGINMEDITATION) {
            playUrlType = TRANCULLO;
            startMusic();
            return true;
        }else if(playUrlType == ENDMEDITATION) {
            startRepairPage();
            return true;
        }else if (playUrlType == TRANCULLO) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMusic();
                }
            }, 1000);
            return true;
        }
        return false;
    }

    /**
     * Runs once per timer tick and counts prepareTime down before timing. The tick that brings a
     * value to zero or below sends 10011 or 10012 instead of 10010, and 10012 also stops the
     * timer. For example, prepareTime 3000 sends 10010 with 00:00:02, then 10010 with 00:00:01,
     * then 10011.
     */
    @Override
    public void process() {
        if(prepareTime > 0) {
            prepareTime = prepareTime - 1000;		// 1秒
            if(prepareTime > 0) {
                Message msg = handler.obtainMessage();
                msg.what = 10010;
                msg.obj = setSecond(prepareTime);
                handler.sendMessage(msg);
            }else {
                Message msg = handler.obtainMessage();
                msg.what = 10011;
                msg.obj = setSecond(prepareTime);
                handler.sendMessage(msg);
            }
        }else {
            if(timing > 0) {
                timing = timing - 1000;		// 1秒
                if(timing > 0) {
                    Message msg = handler.obtainMessage();
                    msg.what = 10010;
                    msg.obj = setSecond(timing);
                    handler.sendMessage(msg);
                }else {
                    Message msg = handler.obtainMessage();
                    msg.what = 10012;
                    msg.obj = setSecond(timing);
                    handler.sendMessage(msg);
                    timerHelper.stopTimer();
                }
            }else {
                // Reached when a tick arrives after timing has already run out, and stops any
                // further ticks.
                timerHelper.stopTimer();
            }
        }

    }

    /**
     * Stops the timer and releases the player. The listeners are cleared before release, and
     * setting mediaPlayer to null makes startMusic() and pauseMusic() return without acting.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(null != timerHelper) {
            timerHelper.stopTimer();
            timerHelper = null;
        }

        if(null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /*
     * 参数：
     * 00:00:00
     * 返回毫秒
     * */
    public long parseString(String s){
        // Expects hours:minutes:seconds, so "01:05:30" gives (3600 + 300 + 30) * 1000 = 3930000
        // ms.
        String[] data = s.split("\\:");
        if(data.length != 3) {
            return -1;
        }
        return  (Integer.parseInt(data[0]) * 60 * 60 + Integer.parseInt(data[1]) * 60 + Integer.parseInt(data[2])) * 1000;
    }

    /**
     * Formats milliseconds as HH:MM:SS with two-digit fields and drops any leftover milliseconds.
     * For example, 3930000 gives 01:05:30 and 1500 gives 00:00:01.
     */
    private String setSecond(long time){
        String str = "";
        time = time / 1000;

        String ss = "" + (int)(time % 60);
        time = time / 60;

        String mm = "" + (int)(time % 60);

        String hh = "" + (int)((time / 60) % 25);

        if (hh.length() == 1) {
            str += "0" + hh;
        } else
            str = str + hh;

        str += ":";

        if (mm.length() == 1) {
            str += "0" + mm;
        } else
            str = str + mm;

        str += ":";
        if (ss.length() == 1) {
            str += "0" + ss;
        } else
            str = str + ss;
        return str;
    }


}
