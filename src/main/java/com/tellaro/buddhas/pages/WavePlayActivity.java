/*
 * Streams an MP3 from a URL passed in the launching Intent and shows it with an avatar, name and
 * text, a play/pause button and a seek bar. Playback starts one second after onCreate and is
 * reported through the MP3RadioStreamDelegate callbacks, which set the shared flags playeEnd,
 * seekBarTouch, is_fromUser and seek_progress; a Timer thread and the seek bar listener read those
 * flags. When audio_type is 1, a share button fetches share details from the server, runs an Umeng
 * share, and reports a finished share back. For other types, modify and confirm buttons open the
 * audio editor for a result or close the page.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SharePageDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;
import com.piterwilson.audio.MP3RadioStreamDelegate;
import com.piterwilson.audio.MP3RadioStreamPlayer;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/** 编辑语音 */
public class WavePlayActivity extends BaseActivity implements MP3RadioStreamDelegate {

    ImageView headerImage = null;   //头像
    TextView nameText = null;   //姓名
    TextView contentText = null;    //内容
    TextView erroText = null;   //错字
    TextView doTime = null; //播放的时间
    TextView lengthTime = null; //语音的时间
    ImageView payImg = null;    //播放的按钮
    FrameLayout bottomFrame = null; //底部
    ImageView comitImg = null;  //确定
    ImageView modifyImg = null; //修改
    private String                  mShareTitle            = "";   //分享的标题
    private String                  mShareDescription      = "";   //分享描述
    private UMImage                 mShareImage            = null; //分享图片
    private String                  mShareUrl              = "";   //分享网址
    SeekBar seekBar;    //进度条
    SharePageDialog sharePageDialog = null; //分享弹出框
    LoadingDialog loadDialog = null;
    /**
     * Used to start the editor in the modify handler and matched in onActivityResult. Every result
     * is also passed to UMShareAPI first.
     */
    public static final int REQUEST_AUDIO_SETTING = 0x0002;    //编辑音频请求码
    /**
     * Shared by all four click listeners, so a tap on any button blocks taps on every other one
     * for 1000 ms. It is rewritten even when a tap is ignored, so quick repeated taps keep
     * extending the block.
     */
    long lastClick; //防止重复点击
    /**
     * Null until the delayed play() runs. Each play() releases the previous instance and replaces
     * it.
     */
    MP3RadioStreamPlayer player;
    Timer timer;
    String  pic_url = "";       //头像
    String  audio_url  = "";    //音频地址
    String  audio_text = "";    //名字
    String  audio_time = "";    //时长
    String  audio_content = ""; //内容
    int     audio_type = -1;   //类型
    /**
     * Stays -1 unless audio_type is 1. It is sent as-is in both share requests.
     */
    int dynamic_id = -1;    //动态id
    /**
     * Holds the rounded whole seconds from the latest onProgressChanged. It is only read there.
     */
    BigDecimal bigDecimal = null;
    boolean seekBarTouch; //滑动进度条按下(true => 按下  false => 抬起) handle用到
    boolean playeEnd; //播放结束(true=> 结束  false => 没有)    handle用到
    boolean is_fromUser;  //滑动是否由用户触发，用于区分拖动和自然播放(true =>拖动  false => 自然)
    /**
     * Read in onRadioPlayerStopped, together with is_fromUser, to decide whether the stop counts
     * as reaching the end.
     */
    int seek_progress = 0; //滑动具体到哪个位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_pay_page);

        //防止系统休眠。如果使用电源键关闭屏幕的话
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //初始化特殊页面
        IntentFilter s_intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);//Home键
        // Both receivers are unregistered in onDestroy. Each one only pauses the player and marks
        // the button as paused.
        registerReceiver(homePressReceiver, s_intentFilter);
        IntentFilter screen_intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF); //屏幕锁屏
        registerReceiver(screenOffReceiver, screen_intentFilter);

        //透明状态栏
        RegHelper.setStatuBarPage(getApplication(), findViewById(R.id.statusBarView));

        // getExtras() is dereferenced without a check, so launching without extras throws here. A
        // missing string extra leaves the field null.
        this.pic_url = getIntent().getExtras().getString("pic_url");
        this.audio_url = getIntent().getExtras().getString("audio_url");
        this.audio_text = getIntent().getExtras().getString("audio_text");
        this.audio_time = getIntent().getExtras().getString("audio_time");
        this.audio_content = getIntent().getExtras().getString("audio_content");
        // Defaults to 0 when the extra is absent, which gives the editing layout. Only 1 selects
        // the playback-with-share layout and reads dynamic_id.
        this.audio_type = getIntent().getExtras().getInt("audio_type", 0);
        LogUtils.e("position", "audio_time--" + this.audio_time);
        if (this.audio_type == 1) {
            //1、audio_type=1时候是活动跳转过来
            this.dynamic_id = getIntent().getExtras().getInt("dynamic_id");
        }
        LogUtils.e("content", "audio_content111--" + audio_content);
        sharePageDialog = new SharePageDialog(this);
        loadDialog = new LoadingDialog(this);
        //控件初始化
        ImageView mBack = (ImageView) findViewById(R.id.appBack);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WavePlayActivity.this.finish();
            }
        });

        TextView mTitle = (TextView) findViewById(R.id.appTitle);
        // Title, share button and bottom bar all depend on the same audio_type == 1 test. The
        // share button and the bottom buttons are never shown together.
        mTitle.setText(audio_type == 1 ? "播放语音" : "编辑语音");
        final TextView mRightText = (TextView) findViewById(R.id.appRightText);
        mRightText.setTextColor(getResources().getColor(R.color.font_high_black));
        mRightText.setText("分享");
        headerImage = (ImageView) findViewById(R.id.headerImage);   //头像
        nameText = (TextView) findViewById(R.id.nameText);  //名字
        erroText = (TextView) findViewById(R.id.erroText);  //错字
        contentText = (TextView) findViewById(R.id.contentText);    //内容
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());   //滑动事件
        doTime = (TextView) findViewById(R.id.doTime);  //播放的时间
        seekBar = (SeekBar) findViewById(R.id.seek_progress);   //进度条
        lengthTime = (TextView) findViewById(R.id.lengthTime); //时长
        payImg = (ImageView) findViewById(R.id.payImg); //播放的按钮
        bottomFrame = (FrameLayout) findViewById(R.id.bottomFrame); //底部
        comitImg = (ImageView) findViewById(R.id.comitImg); //确定
        modifyImg = (ImageView) findViewById(R.id.modifyImg);   //修改
        //自动播放音频
        final Handler handler = new Handler();
        // The Handler is created on the main thread, so play() runs on the UI thread after 1000
        // ms. The isFinishing check means no player is created if the page was already closed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!WavePlayActivity.this.isFinishing()) {
                    WavePlayActivity.this.play();
                }
            }
        }, 1000);
        // Both controls stay disabled until onRadioPlayerPlaybackStarted enables them. Until then,
        // taps on payImg cannot reach a null player.
        payImg.setEnabled(false);
        seekBar.setEnabled(false);
        mRightText.setVisibility(audio_type == 1 ? View.VISIBLE : View.GONE);
        bottomFrame.setVisibility(audio_type == 1 ? View.GONE : View.VISIBLE);

        //界面赋值
        TCUtils.showCirclepicWithUrl(this, headerImage, this.pic_url, R.drawable.head_photo_default); //头像
        nameText.setText(audio_text);   //名字
        contentText.setText(audio_content); //内容
        erroText.setVisibility(TextUtils.isEmpty(audio_content) ? View.GONE : View.VISIBLE);   //错字
        LogUtils.e("content", "audio_content--" + audio_content);
        // Placeholder only. Once playback starts, the max is replaced by the parsed audio_time
        // times 1000, so progress is read in thousandths of that value.
        seekBar.setMax(100);    //进度条由于获取时长来判断，所以复位
        //拖动进度条
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The worked numbers: progress 3,500 (ms) gives 3.5, which rounds half-up to 4. The
                // value 4 is what gets passed to TCUtils.formattTime.
                double doubleTime = Double.valueOf(progress) / 1000;
                // The BigDecimal is built from the decimal string so rounding works on the printed
                // value. For example, 2,499 gives 2.499, which rounds to 2.
                WavePlayActivity.this.bigDecimal = new BigDecimal(String.valueOf(doubleTime)).setScale(0, BigDecimal.ROUND_HALF_UP);
                // A scale of 0 makes toString produce a plain integer, so Integer.valueOf can
                // parse it.
                WavePlayActivity.this.doTime.setText(TCUtils.formattTime(Integer.valueOf(WavePlayActivity.this.bigDecimal.toString())));
                LogUtils.e("position", "doTime--" + progress);

                // The two-decimal formatting and the second BigDecimal below feed log output only.
                DecimalFormat decimalFormat = new DecimalFormat("##########0.00");
                String doubleText = decimalFormat.format(doubleTime);
                LogUtils.e("position", "doTimeFloat--" + doubleText);
                LogUtils.e("position", "BigDecimal--" + new BigDecimal(String.valueOf(doubleTime)).setScale(0, BigDecimal.ROUND_HALF_UP));
                // setProgress calls from the Timer report fromUser false. A playback update after
                // a drag therefore clears the drag marker.
                WavePlayActivity.this.is_fromUser = fromUser;
                WavePlayActivity.this.seek_progress = progress;
                LogUtils.e("seekBar", "拖动--" + String.valueOf(progress));
                LogUtils.e("seekBar", "百分比--" + String.valueOf(progress + "/" + seekBar.getMax()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While this is true, the Timer skips setProgress, so the thumb is not pulled away
                // from the user's finger.
                WavePlayActivity.this.seekBarTouch = true;
                LogUtils.e("seekBar", "滑动--" + String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                WavePlayActivity.this.seekBarTouch = false;
                // After playback ends the player is stopped, so the seek is skipped. The bar is
                // disabled at that point anyway.
                if (!WavePlayActivity.this.playeEnd) {
                    // Passes the bar's progress directly, in the same scale the Timer reads back
                    // from getCurPosition.
                    WavePlayActivity.this.player.seekTo(seekBar.getProgress());
                    LogUtils.e("position", "seekBar--" + seekBar.getProgress());
                    LogUtils.e("seekBar", "停止--" + String.valueOf(seekBar.getProgress()));
                }
            }
        });

        //实时更新进度条
        timer = new Timer();
        // The task runs on the Timer's own thread, first after 1000 ms and then every 1000 ms. It
        // reads the flags that the UI thread writes.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!WavePlayActivity.this.playeEnd && WavePlayActivity.this.player != null && WavePlayActivity.this.seekBar.isEnabled()) {
                    long currentPosition = WavePlayActivity.this.player.getCurPosition();
                    // A zero position is ignored, so the bar is not reset to the start while the
                    // player reports no position yet.
                    if (currentPosition > 0 && !WavePlayActivity.this.seekBarTouch) {
                        WavePlayActivity.this.seekBar.setProgress((int) currentPosition);
                    }
                }
            }
        }, 1000, 1000);

        //播放按钮
        payImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap counts if no tap has been recorded yet or the last one was more than 1000
                // ms ago.
                if (0 == lastClick || System.currentTimeMillis() - lastClick > 1000) {
                    // After the end, a tap replays: stop() halts the old player, and play()
                    // releases it and creates a new one.
                    if (WavePlayActivity.this.playeEnd) {
                        //播放完，重新播放
                        WavePlayActivity.this.stop();
                        WavePlayActivity.this.payImg.setSelected(false);    //选中播放按钮
                        WavePlayActivity.this.seekBar.setEnabled(true); //可以拖动进度条
                        WavePlayActivity.this.play();
                        return;
                    } else {
                        // The selected state means paused. Resuming clears it and pausing sets it,
                        // which matches what the home and screen-off receivers set.
                        if (WavePlayActivity.this.player.isPause()) {
                            //暂停继续播放
                            WavePlayActivity.this.payImg.setSelected(false);
                            WavePlayActivity.this.player.setPause(false);   //继续播放
                            WavePlayActivity.this.seekBar.setEnabled(true);
                        } else {
                            //播放（暂停）
                            WavePlayActivity.this.payImg.setSelected(true);
                            WavePlayActivity.this.player.setPause(true);   //暂停
                            WavePlayActivity.this.seekBar.setEnabled(true);
                        }
                    }
                }
                // Updated after every tap, including ignored ones and taps that replay.
                lastClick = System.currentTimeMillis();
            }
        });

        //分享按钮
        mRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (0 == lastClick || System.currentTimeMillis() - lastClick > 1000) {
                    sharePageDialog.show();
                }
                lastClick = System.currentTimeMillis();
            }
        });

        //点击分享图标
        sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener() {
            @Override
            public void onItemShareListener(SHARE_MEDIA media) {
                // false only fetches share details. The actual share is started in onShareResult,
                // and the true report comes from umShareListener.onResult.
                WavePlayActivity.this.getShareInfo(false, media);
            }
        });

        //修改按钮
        modifyImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (0 == lastClick || System.currentTimeMillis() - lastClick > 1000) {
                    // Playback is stopped before leaving. The editor always receives audio_type 1,
                    // whatever this page's own type is.
                    WavePlayActivity.this.stop();
                    Intent intent = new Intent(WavePlayActivity.this, EdiAudioPage.class);
                    intent.putExtra("pic_url", WavePlayActivity.this.pic_url);
                    intent.putExtra("audio_text", WavePlayActivity.this.audio_text);
                    intent.putExtra("audio_url", WavePlayActivity.this.audio_url);
                    intent.putExtra("audio_time", WavePlayActivity.this.audio_time);
                    intent.putExtra("audio_type", 1);
                    // The result comes back in onActivityResult under REQUEST_AUDIO_SETTING.
                    startActivityForResult(intent, REQUEST_AUDIO_SETTING);
                }
                lastClick = System.currentTimeMillis();
            }
        });

        //确定按钮
        comitImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (0 == lastClick || System.currentTimeMillis() - lastClick > 1000) {
                    // Goes through the overridden finish, so the caller receives RESULT_OK with no
                    // data.
                    WavePlayActivity.this.finish();
                }
                lastClick = System.currentTimeMillis();
            }
        });
    }

    @Override
    public void finish() {
        // Every normal close reports RESULT_OK with no data. onActivityResult calls super.finish
        // directly so that its own result, with data, is kept.
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so the task stops polling the player. Then stop() and
        // release() run, and each tolerates a player that was never created.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        this.stop();
        if (player != null) {
            player.release();
        }
        // Matches the two registerReceiver calls in onCreate. Without this, the receivers would
        // outlive the page.
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(homePressReceiver);
    }

    /**
     * Each call discards any current player and streams audio_url from the start. The delegate
     * callbacks below all post to runOnUiThread, so they may arrive on the player's thread.
     */
    private void play() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        player = new MP3RadioStreamPlayer();

        // specyfing remote url of audio file (mp3 file)
        player.setUrlString(this.audio_url);

        // setting a delegate for async playback callbacks in UI
        player.setDelegate(this);

        try {
            // play
            player.play();
        } catch (IOException e) {
            e.printStackTrace();
            // The error callback is called directly, so the button becomes tappable again after a
            // failed start, the same as after a reported error.
            Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
            onRadioPlayerError(player);
        }
    }

    private void stop() {
        // 播放器在延迟播放前可能还未创建
        if (player != null) {
            // Only stops the current player. Releasing it is left to play() or onDestroy.
            player.stop();
        }
    }

    @Override
    public void onRadioPlayerPlaybackStarted(MP3RadioStreamPlayer mP3RadioStreamPlayer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing playeEnd here lets the Timer and the seek listener act on the new
                // playback.
                WavePlayActivity.this.playeEnd = false;
                WavePlayActivity.this.payImg.setEnabled(true);
                WavePlayActivity.this.seekBar.setEnabled(true);
                int seek = 0;
                // The bar's max becomes the parsed audio_time times 1000. For example, a parsed 65
                // gives a max of 65,000, and the drag handler turns that into 65 whole units.
                seek = TCUtils.parseString(WavePlayActivity.this.audio_time);
                LogUtils.e("position", "seek--" + seek);
                WavePlayActivity.this.seekBar.setMax(seek * 1000);
                WavePlayActivity.this.lengthTime.setText(WavePlayActivity.this.audio_time);
                LogUtils.e("position", "lengthTime--" + WavePlayActivity.this.audio_time);
                LogUtils.e("position", "seekBar.setMax--" + seek * 1000);
            }
        });
    }

    @Override
    public void onRadioPlayerStopped(MP3RadioStreamPlayer mP3RadioStreamPlayer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set before the button state so that the next tap takes the replay branch.
                WavePlayActivity.this.playeEnd = true;
                LogUtils.e("payimg", "is_fromUser---" + is_fromUser);
                // Selected when the last drag reached the max, or when the last progress change
                // came from the Timer. With a max of 65,000, a natural stop selects it, but a stop
                // right after dragging to 30,000 does not.
                WavePlayActivity.this.payImg.setSelected(WavePlayActivity.this.seek_progress >= seekBar.getMax() || !WavePlayActivity.this.is_fromUser);
                if (WavePlayActivity.this.payImg.isSelected()) {
                    // When the stop counts as the end, the time text resets and a max of 0 empties
                    // the bar. The next onRadioPlayerPlaybackStarted sets the max again.
                    WavePlayActivity.this.doTime.setText("00:00");   //播放完成时间复位
                    seekBar.setMax(0);
                }
                WavePlayActivity.this.payImg.setEnabled(true);
                // Disabling the bar also stops the Timer from updating it until a replay
                // re-enables it.
                WavePlayActivity.this.seekBar.setEnabled(false);

            }
        });
    }

    @Override
    public void onRadioPlayerError(MP3RadioStreamPlayer mP3RadioStreamPlayer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // playeEnd stays false, so the next tap takes the pause/resume branch on the
                // current player instead of replaying.
                WavePlayActivity.this.playeEnd = false;
                WavePlayActivity.this.payImg.setEnabled(true);
                WavePlayActivity.this.seekBar.setEnabled(false);

            }
        });
    }

    @Override
    public void onRadioPlayerBuffering(MP3RadioStreamPlayer mP3RadioStreamPlayer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both controls stay locked while buffering. onRadioPlayerPlaybackStarted unlocks
                // them again.
                WavePlayActivity.this.payImg.setEnabled(false);
                WavePlayActivity.this.seekBar.setEnabled(false);

            }
        });
    }

    /**
     * Converts "mm:ss" to milliseconds, so "01:05" gives (1*60+5)*1000 = 65,000. Input without a
     * colon throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public int parseString(String time) {
        int seek = 0;
        String[] stringTime = time.split(":");
        Integer min = Integer.parseInt(stringTime[0]);
        Integer sec = Integer.parseInt(stringTime[1]);
        seek = (min * 60 + sec) * 1000;
        return seek;
    }

    /**
     * Converts milliseconds to a zero-padded "mm:ss" string, truncating to whole seconds: 65,999
     * gives 65 and then "01:05". Minutes are not capped, so 6,000,000 gives "100:00".
     */
    public String formatTime(int time) {
        //因为以毫秒为单位，所以要除以1000
        time = time / 1000;
        String minTime = "" + time / 60;
        minTime = minTime.length() < 2 ? "0" + minTime : minTime;
        String secTime = "" + time % 60;
        secTime = secTime.length() < 2 ? "0" + secTime : secTime;
        return minTime + ":" + secTime;
    }

    /**
     * 分享或获取分享的信息
     *
     * @param isShare true => 分享   false => 获取分享信息
     * @param media
     */
    private void getShareInfo(final boolean isShare, final SHARE_MEDIA media) {
        // With no network, only a toast is shown. The loading dialog is never opened, so nothing
        // is left to dismiss.
        if (!RegHelper.isNetwork(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        //创建访问的json
        UserData data = ((App) getApplication()).getUserData();
        // Without user data, empty userid and token strings are still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", data == null ? "" : data.getUserid());
            jsonObject.put("token", data == null ? "" : data.getToken());
            jsonObject.put("dynamic_id", this.dynamic_id);
            jsonObject.put("type", 16);
            // 0 marks the fetch before sharing and 1 marks the report after a successful share.
            jsonObject.put("is_success", isShare ? 1 : 0);
            jsonObject.put("shareto", RegHelper.getShareMeidia(media));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Success and failure both end in onShareResult. A failure passes null JSON, and that
        // method dismisses the loading dialog on both paths.
        HttpRequest.getInstance().executePost(
                true,
                "/api.php?c=Share&a=fenxiang",
                jsonObject,
                new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int mRet, String mMsg, String mJsonData) {
                        onShareResult(mRet, mMsg, mJsonData, isShare, media);
                    }

                    @Override
                    public void onHttpFail(int mRet, String mMsg) {
                        onShareResult(mRet, mMsg, null, isShare, media);
                    }
                });
    }

    /**
     * 根据返回解析
     *
     * @param mRet
     * @param mMsg
     * @param mJsonData
     * @param isShare
     * @param media
     */
    private void onShareResult(int mRet, String mMsg, String mJsonData, boolean isShare,
                               SHARE_MEDIA media) {
        // Dismissed first, so the dialog closes on every outcome, including parse errors.
        loadDialog.dismiss();
        // Only the fetch response is parsed. mJsonData is then reused to hold the icon URL for the
        // share image.
        if (mRet == 0 && !isShare) {
            try {
                JSONObject jsonMap = new JSONObject(mJsonData);
                this.mShareTitle = RegHelper.getJSONString(jsonMap, "title");
                this.mShareDescription = RegHelper.getJSONString(jsonMap, "description");
                this.mShareUrl = RegHelper.getJSONString(jsonMap, "weburl");
                mJsonData = RegHelper.getJSONString(jsonMap, "icon");
            } catch (Exception e) {
                e.printStackTrace();
                mRet = -1;
                // Null data gives the network message, and any other parse failure gives the JSON
                // message. mRet = -1 sends this case to the toast below.
                mMsg = this.getResources().getString(
                        mJsonData == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // A successful report (isShare true) does nothing more. Any non-zero code shows mMsg.
        if (mRet == 0) {
            if (!isShare) {
                //分享操作
                this.mShareImage = new UMImage(this, mJsonData);
                UMWeb web = new UMWeb(this.mShareUrl);
                web.setTitle(this.mShareTitle);//标题
                web.setThumb(this.mShareImage);  //压缩图
                web.setDescription(this.mShareDescription);//描述
                // The result arrives in umShareListener. For some platforms this depends on
                // onActivityResult forwarding to UMShareAPI.
                new ShareAction(this)
                        .withText(this.mShareTitle)
                        .withMedia(this.mShareImage)
                        .withMedia(web)
                        .setPlatform(media)
                        .setCallback(this.umShareListener)
                        .share();
            }
            return;
        }
        // Reached for server failures, HTTP failures and parse failures on either kind of call.
        Toast.makeText(this, mMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 分享结果回调
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            //分享开始的回调
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(WavePlayActivity.this, " 分享成功", Toast.LENGTH_SHORT).show();
            // Reports the share to the server with isShare true. A failure of that report shows
            // only a toast, and success does nothing further.
            WavePlayActivity.this.getShareInfo(true, platform);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            String msg = " 分享失败啦";
            // The throwable's message is added only when one is supplied.
            if (t != null)
                msg += "\n" + t.getMessage();
            Toast.makeText(WavePlayActivity.this, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(WavePlayActivity.this, " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 针对分享
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to Umeng first, whatever its request code, so share callbacks can
        // complete before the editor case is checked.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
        switch (requestCode) {
            //录音界面设置返回的信息
            case REQUEST_AUDIO_SETTING:
                // Only an OK result with audio_setting true closes this page, passing the editor's
                // Intent on as its own result. super.finish bypasses the override, which would
                // replace that result with a data-less RESULT_OK.
                if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("audio_setting", false)) {
                    setResult(Activity.RESULT_OK, data);
                    super.finish();
                }

        }
    }

    /**
     * 隐藏虚拟按键
     */
    private void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            // For API 12 to 18 the decor view's visibility flags are set to the View.GONE
            // constant. API 11 and below are left unchanged.
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // IMMERSIVE_STICKY lets a swipe show the bars temporarily before they hide again.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    //////////////////
    //// 特殊页面 ////
    //////////////////
    //Home键
    private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {
        // These strings are compared with the reason extra that comes with
        // ACTION_CLOSE_SYSTEM_DIALOGS.
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the home-key reason pauses playback. Other reasons, and a missing reason, are
            // ignored.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    System.out.println("home键监听");
                    // The selected state tells the next tap to resume. If playback had already
                    // ended, playeEnd makes that tap replay instead.
                    if (WavePlayActivity.this.player != null) {
                        WavePlayActivity.this.payImg.setSelected(true);
                        WavePlayActivity.this.player.setPause(true);
                    }
                }
            }
        }
    };

    //电源键
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                System.out.println("电源键监听");
                // Same pause as the home-key receiver, triggered when the screen turns off.
                if (WavePlayActivity.this.player != null) {
                    WavePlayActivity.this.payImg.setSelected(true);
                    WavePlayActivity.this.player.setPause(true);
                }
            }
        }
    };
}
