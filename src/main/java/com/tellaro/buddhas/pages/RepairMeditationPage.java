/*
 * Sets up a meditation session and launches RepairMeditationStartPage with the chosen sounds and
 * times. A horizontal snapping gallery picks the start sound, which is played on selection through
 * a SoundPool. Other rows choose prepare time, timing, end sound and background music; background
 * music comes from RepairMeditationMusicPage via startActivityForResult. Timing, music name and
 * music id are restored from App in onCreate and written back to App when the session starts.
 * initSoundPool must run before the gallery's data is built, because createMusic loads samples
 * into that pool. A broadcast receiver registered in onCreate finishes the page and is
 * unregistered in onDestroy.
 */
package com.tellaro.buddhas.pages;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SelectEducationDialog;
import com.tellaro.buddhas.dialog.SelectStartVoiceDialog;
import com.tellaro.buddhas.dialog.TimingPickerDialog;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.recyclerview.base.ViewHolder;
import com.tellaro.buddhas.widget.recyclerview.wrapper.GalleryWrappter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>设置冥想</p>
 */
public class RepairMeditationPage extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that onActivityResult uses to recognise the reply from the background-music
     * page.
     */
    private static final int REQUEST_MUSIC = 0x02;

    BaseBroadcastReceiver mReceiver = null;

    TextView backgroundMusicText = null;
    RecyclerView mRecyclerView = null;
    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    TextView prepareTimesText = null;
    TextView timingText = null;
    TextView endSoundText = null;
    GalleryWrappter<Music> wrappter = null;
    LoadingDialog loadDialog = null;
    SelectEducationDialog selectPrepareDialog = null;
    TimingPickerDialog timingPickerDialog = null;
    SelectStartVoiceDialog startVoiceDialog = null;

    /**
     * Server id of the chosen background track, or -1 for none. getBackMusicSource turns values 1
     * to 5 into raw resources.
     */
    int musicId = -1;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_meditation_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_UPDATE_REPAIR_DATA);
        registerReceiver(mReceiver, filter);

        // Must come before the gallery is built: getDatas calls createMusic, which uses soundPool,
        // so reversing the order would fail on a null pool.
        initSoundPool();

        // ----------------------------------- 标题栏 ------------------------------------------------
        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        ((TextView) findViewById(R.id.appTitle)).setText("打坐");
        // -------------------------------- 控件 ---------------------------------------------------

        mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        prepareTimesText = (TextView) findViewById(R.id.prepareTimesText);
        timingText = (TextView) findViewById(R.id.timingText);
        endSoundText = (TextView) findViewById(R.id.endSoundText);
        FrameLayout backgroundMusicFrame = (FrameLayout)findViewById(R.id.backgroundMusicFrame);
        backgroundMusicText = (TextView) findViewById(R.id.backgroundMusicText);
        TextView startText = (TextView) findViewById(R.id.startText);

        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataImage = (ImageView) findViewById(R.id.dataImage);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        // The gallery's list is padded with null at both ends. convert hides those slots so the
        // first and last real items can reach the middle.
        wrappter = new GalleryWrappter<Music>(getApplicationContext(), R.layout.item_gallery, getDatas()) {
            @Override
            protected void convert(ViewHolder holder, final Music s, final int position) {
                // 首尾的空占位项不显示内容
                if (s == null) {
                    holder.setVisible(R.id.imgMusicPic, false);
                    holder.setVisible(R.id.txtMusicName, false);
                    holder.setVisible(R.id.txtMusicFlag, false);
                    holder.setOnClickListener(R.id.vContent, null);
                } else {
                    holder.setVisible(R.id.imgMusicPic, true);
                    holder.setVisible(R.id.txtMusicName, true);
                    holder.setVisible(R.id.txtMusicFlag, true);

                    holder.setImageResource(R.id.imgMusicPic, s.getPicture());
                    holder.setText(R.id.txtMusicName, s.getName());
                    holder.setOnClickListener(R.id.vContent, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Scrolls the tapped item toward the centre, passing one less than its
                            // adapter position. For example, tapping 大罄 at index 2 passes 1.
                            wrappter.smoothMovePosition(mRecyclerView, position - 1);
                        }
                    });
                }
            }
        };
        wrappter.setOnSelectedListener(new GalleryWrappter.OnSelectedListener() {
            @Override
            public void onSelected(View item) {
                // Plays whichever item is centred after snapping. The "activity" tag keeps gallery
                // plays apart from dialog plays in startVoice's repeat check.
                startVoice(wrappter.getMiddleItem(), "activity");
            }

            @Override
            public void onUnSelected(View item) {

            }
        });

        // LinearSnapHelper makes each fling settle with one item centred, which is what
        // getMiddleItem reads.
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.HORIZONTAL, false));
        mRecyclerView.setAdapter(wrappter);

        appBack.setOnClickListener(this);
        backgroundMusicFrame.setOnClickListener(this);
        startText.setOnClickListener(this);

        // Restores the last session's timing, music name and id, saved by the start button below.
        App application = App.getApplication();
        timingText.setText(application.getMeditationTiming());
        backgroundMusicText.setText(application.getMeditationBackMusic());
        musicId = application.getMeditationBackMusicId();
    }

    SoundPool soundPool;
    int stream;

    /**
     * Pool limited to one stream, so starting a new sound while one plays takes the only slot. API
     * 21 and above uses the builder with music-stream attributes; older devices use the legacy
     * constructor.
     */
    public void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set up the AudioAttributes
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(1);    //设置允许同时播放的流的最大值
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * Key of the last sound request, made of the item name plus its source. For example,
     * "大罄activity" stops the same gallery item from replaying when it is reselected.
     */
    String playName = "";

    public void startVoice(Music obj, String from) {
        if (obj == null) return;

        // A new key plays the sample once at full volume. Mute has voice_id -1 and is skipped,
        // because it was never loaded.
        if (!playName.equals(obj.getName() + from)) {
            playName = obj.getName() + from;
            // 静音不需要加载
            if (obj.voice_id >= 0)
                stream = soundPool.play(obj.voice_id, 1, 1, 0, 0, 1);
        } else {
            // A repeated key only matters for mute, where it pauses whatever stream last played.
            if ("静音".equals(obj.getName())) {
                playName = obj.getName() + from;
                soundPool.pause(stream);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.appBack:
                finish();
                break;
            case R.id.backgroundMusicFrame: {
                // Sends the current label so the music page can preselect the matching track.
                Intent intent = new Intent(this,RepairMeditationMusicPage.class);
                intent.putExtra("musicName",backgroundMusicText.getText().toString());
                startActivityForResult(intent,REQUEST_MUSIC);
                break;
            }

            case R.id.prepareTimesFrame:
                if (selectPrepareDialog == null) {
                    selectPrepareDialog = new SelectEducationDialog(this, 3);
                    selectPrepareDialog.setOfferingsTitle("选择准备时长");
                    // These labels must match the cases in getPrepareTime. A label missing there
                    // would send an empty prepareTime.
                    selectPrepareDialog.setListSoure(Arrays.asList("0秒", "5秒", "10秒", "15秒", "20秒", "30秒", "1分钟", "2分钟", "5分钟", "10分钟", "1小时"));
                    selectPrepareDialog.setOnSubmitListener(new SelectEducationDialog.OnSubmitListener() {
                        @Override
                        public void onSubmit(String data) {
                            prepareTimesText.setText(data);
                        }
                    });
                }
                selectPrepareDialog.show();
                break;

            case R.id.timingFrame:
                if (timingPickerDialog == null) {
                    timingPickerDialog = new TimingPickerDialog(this);
                    timingPickerDialog.setOnSubmitListener(new TimingPickerDialog.OnSubmitListener() {
                        @Override
                        public void onSubmit(String hour, String minute, String second) {
                            // Builds the "h:m:s" text that the start button checks against
                            // "00:00:00" and forwards as "timing".
                            timingText.setText(hour + ":" + minute + ":" + second);
                        }
                    });
                }
                timingPickerDialog.show();
                break;
            case R.id.endSoundFrame:

                if (startVoiceDialog == null) {
                    startVoiceDialog = new SelectStartVoiceDialog(this);
                    // The dialog lists the same Music objects as the gallery. Its picks are tagged
                    // "dialog" so they don't clash with gallery plays in startVoice.
                    startVoiceDialog.setDataList(wrappter.getDatas());
                    startVoiceDialog.setOnSubmitListener(new SelectStartVoiceDialog.OnSubmitListener() {
                        @Override
                        public void onSubmit(String data) {
                            endSoundText.setText(data);
                        }
                    });

                    startVoiceDialog.setSelectedListener(new SelectStartVoiceDialog.OnSelectedListener() {
                        @Override
                        public void onSelected(Music obj) {
                            startVoice(obj, "dialog");
                        }
                    });
                }
                startVoiceDialog.show();
                break;
            case R.id.startText:
                String timing = timingText.getText().toString();
                // "请选择" is the unset placeholder. An all-zero time is rejected just like an unset
                // one.
                if ("请选择".equals(timing) || "00:00:00".equals(timing)) {
                    doToast("请选择打坐时间");
                } else if ("请选择".equals(backgroundMusicText.getText().toString())) {
                    doToast("请选择背景音乐");
                } else {
                    // Saved only after validation passes, so the next visit to this page restores
                    // the choices that started a session.
                    App application = App.getApplication();
                    application.setMeditationTiming(timingText.getText().toString());
                    application.setMeditationBackMusic(backgroundMusicText.getText().toString());
                    application.setMeditationBackMusicId(musicId);

                    Intent intent = new Intent(this, RepairMeditationStartPage.class);
                    // Raw resource ids of the centred start sound and the end sound label. Mute or
                    // an unmatched label gives -1.
                    intent.putExtra("startVoice", getMusicSource(wrappter.getMiddleItem().getName()));
                    intent.putExtra("endVoice", getMusicSource(endSoundText.getText().toString()));
                    intent.putExtra("backmusic", getBackMusicSource(musicId));
                    intent.putExtra("prepareTime", getPrepareTime(prepareTimesText.getText().toString()));
                    intent.putExtra("timing", timing);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty reply keeps the previous musicId and label.
        if (requestCode == REQUEST_MUSIC){
            if (resultCode == RESULT_OK && data != null){
                // -1 if the reply carries no id, which getBackMusicSource maps to -1.
                musicId = data.getIntExtra("musicId",-1);
                backgroundMusicText.setText(data.getStringExtra("musicName"));
            }
        }
    }

    /**
     * Null padding at both ends for the gallery. Mute has source and voice id -1; the other three
     * are loaded into the SoundPool as they are built.
     */
    public List<Music> getDatas() {
        final List<Music> datas = new ArrayList<>();
        datas.add(null);
        datas.add(new Music("静音", R.drawable.icon_meditation_voice_mute, -1,-1));
        datas.add(createMusic("大罄", R.drawable.icon_meditation_voice_bowl, R.raw.daqing));
        datas.add(createMusic("引罄", R.drawable.icon_meditation_voice_chime, R.raw.yinqing));
        datas.add(createMusic("叫香", R.drawable.icon_meditation_voice_jiaoxiang, R.raw.jiaoxiang));
        datas.add(null);
        return datas;
    }

    public Music createMusic(String name, int picture, int source) {
        // SoundPool.load returns a sample id at once. Loading runs in the background, so a play
        // issued before it finishes may be silent.
        int voiceId = soundPool.load(this,source,1);
        return new Music(name, picture, source,voiceId);
    }

    /**
     * Linear search by display name, skipping the null padding. Unmatched names such as the
     * placeholder "请选择" return -1.
     */
    public int getMusicSource(String name) {
        for (Music data : wrappter.getDatas()) {
            if (data != null && name.equals(data.getName())) {
                return data.source;
            }
        }
        return -1;
    }

    /**
     * Converts a prepare-time label from the dialog into the time string passed as "prepareTime".
     * For example, "1分钟" becomes "00:01:00". Any other text, such as the initial label, gives "".
     */
    public String getPrepareTime(String name) {
        switch (name) {
            case "0秒":
                return "00:00:00";
            case "5秒":
                return "00:00:5";
            case "10秒":
                return "00:00:10";
            case "15秒":
                return "00:00:15";
            case "20秒":
                return "00:00:20";
            case "30秒":
                return "00:00:30";
            case "1分钟":
                return "00:01:00";
            case "2分钟":
                return "00:02:00";
            case "5分钟":
                return "00:05:00";
            case "10分钟":
                return "00:010:00";
            case "1小时":
                return "01:00:00";
        }
        return "";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview sound when the page leaves the foreground. The pool itself stays alive
        // for onResume.
        if (soundPool != null) soundPool.pause(stream);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the pool's native resources and nulls the field, so the guard in onPause cannot
        // touch a released pool.
        if (soundPool != null) {
            soundPool.stop(stream);
            soundPool.release();
            soundPool = null;
        }

        if (mReceiver != null) {
            // Pairs with the registerReceiver call in onCreate.
            unregisterReceiver(mReceiver);
        }
    }

    class BaseBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Another screen's update broadcast closes this setup page.
            if (intent.getAction().equals(App.MESSAGE_UPDATE_REPAIR_DATA)) {
                finish();
            }
        }
    }

    /**
     * Maps the server's background-music id to a bundled raw resource, so ids 1 to 5 play offline.
     * Any other id, including -1, gives -1.
     */
    public int getBackMusicSource(int musicId) {
        switch (musicId) {
            case 1:
                return R.raw.rulaizang;
            case 2:
                return R.raw.lianxinburan;
            case 3:
                return R.raw.misty;
            case 4:
                return R.raw.tanyingkongxin;
            case 5:
                return R.raw.presence;
        }
        return -1;
    }

    /**
     * One start or end sound option. picture is a drawable id, source is a raw resource id (-1 for
     * mute), and voice_id is the SoundPool sample id (-1 when not loaded).
     */
    public static class Music {
        String name = "";
        int picture = -1;
        int source = -1;
        int voice_id;

        public Music(String name, int picture, int source,int voice_id) {
            this.name = name;
            this.picture = picture;
            this.source = source;
            this.voice_id = voice_id;
        }

        public String getName() {
            return name;
        }

        public int getPicture() {
            return picture;
        }

        public int getSource() {
            return source;
        }
    }
}
