/*
 * Counts taps on an image and plays a short sound per tap unless muted, then lets the user hand
 * the count on or save it. Once `total_satt` reaches 49, the start text opens RepairBackPage and
 * closes this page. Leaving by the back button or back key either just closes the page (under 49)
 * or posts the count to `/api.php?c=Xiu&a=record` and closes only on a code-0 reply. The intent
 * decides the starting state: a negative `rid` reads `stid`/`name`, otherwise `rtype`/`rname` and
 * a prior `total_satt`. `isChange` makes finish report RESULT_OK to the caller. The last sound
 * stream id lives in the image's tag so the lifecycle methods can pause, resume and stop it.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class RepairJapaStartPage extends BaseActivity {
    SoundPool soundPool;
    int voiceId;

    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    TextView txtJapaNumber = null;
    ImageView imgWoodFish = null;
    ImageView imgMusicSwitch = null;

    LoadingDialog loadDialog = null;

    /**
     * Tap count; starts at 0, or at the intent's `total_satt` when resuming an existing record.
     */
    int total_satt = 0;

    /**
     * Stays -1 when no `rid` extra was passed; it is sent to the server only when above 0.
     */
    int rid = -1;
    int rtype = -1;
    String rname = "";

    boolean isChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_japa_start_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);

        rid = this.getIntent().getIntExtra("rid", -1);
        // The intent keys used depend on whether a `rid` was supplied.
        if(rid < 0){
            rtype = this.getIntent().getIntExtra("stid", -1);
            rname = this.getIntent().getStringExtra("name");
        }else{
            rtype = this.getIntent().getIntExtra("rtype", -1);
            rname = this.getIntent().getStringExtra("rname");
            total_satt = this.getIntent().getIntExtra("total_satt", 0);
        }

        initView();

        initSoundPool();
    }

    public void initView(){
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
        // Fully transparent title bar (alpha 0).
        titleLayout.setBackgroundColor(0x00FFFFFF);
        ImageView backButton = (ImageView) findViewById(R.id.appBack);
        backButton.setImageResource(R.drawable.headbar_white_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same 49-tap rule as the back key: below it, close without saving; at or above
                // it, upload first.
                if(total_satt < 49){
                    finish();
                }else{
                    uploadJapaData();
                }
            }
        });
        TextView titleText = (TextView) findViewById(R.id.appTitle);
        titleText.setTextColor(0xFFFFFFFF);
        titleText.setText(rname);

        TextView startText = (TextView) findViewById(R.id.startText);

        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataImage = (ImageView) findViewById(R.id.dataImage);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        txtJapaNumber = (TextView) findViewById(R.id.txtJapaNumber);

        imgMusicSwitch = (ImageView) findViewById(R.id.imgMusicSwitch);
        imgWoodFish = (ImageView) findViewById(R.id.imgWoodFish);

        startText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below 49 taps, a toast is shown and the page stays open.
                if(total_satt < 49){
                    doToast("请持诵达到49次，提交回向");
                    return;
                }

                Intent intent = new Intent(RepairJapaStartPage.this, RepairBackPage.class);
                intent.putExtra("htype", 1);
                intent.putExtra("rid", rid);
                intent.putExtra("rtype", rtype);
                intent.putExtra("rname", rname);
                intent.putExtra("total_stat", total_satt);
                RepairJapaStartPage.this.startActivity(intent);

                // Marks a change before finish so the caller receives RESULT_OK.
                isChange = true;
                finish();
            }
        });

        imgMusicSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state means muted: the tap handler plays sound only when the switch
                // is not selected.
                imgMusicSwitch.setSelected(!imgMusicSwitch.isSelected());
            }
        });

        imgWoodFish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                total_satt += 1;
                txtJapaNumber.setText(""+total_satt);

                if(!imgMusicSwitch.isSelected() && soundPool != null){
                    // Full volume on both channels, no loop, normal rate; the stream id is kept in
                    // the tag for onPause, onResume and destroySoundPool.
                    int streamId = soundPool.play(voiceId, 1, 1, 0, 0, 1);
                    imgWoodFish.setTag(streamId);
                }

                // Any tap counts as a change to report on finish.
                if(!isChange){ isChange = true; }
            }
        });

        txtJapaNumber.setText("" + total_satt);
    }

    public void initSoundPool(){
        // The builder API exists from SDK 21; older devices use the constructor. Both allow one
        // stream at a time.
        if(Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(1);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        // SoundPool loads asynchronously, so a tap before loading ends may play nothing.
        voiceId = soundPool.load(RepairJapaStartPage.this, R.raw.muyu, 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The tag holds the last stream id as a boxed Integer, present only after at least one tap
        // with sound.
        if(imgWoodFish != null && imgWoodFish.getTag() != null){
            int streamId = (int) imgWoodFish.getTag();
            if(soundPool != null){ soundPool.pause(streamId); }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(imgWoodFish != null && imgWoodFish.getTag() != null){
            int streamId = (int) imgWoodFish.getTag();
            if(soundPool != null){ soundPool.resume(streamId); }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:{
                // Mirrors the title back button; the key is consumed in both branches.
                if(total_satt < 49){
                    finish();
                }else{
                    uploadJapaData();
                }
            }break;

            default:return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public void finish() {
        // RESULT_OK is set only after a tap or a hand-off; otherwise the caller gets the default
        // result.
        if(isChange){ setResult(RESULT_OK); }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the last stream, then releases the pool and nulls it so later null checks skip it.
        destroySoundPool();
    }

    public void destroySoundPool(){
        if(imgWoodFish != null && imgWoodFish.getTag() != null) {
            int streamId = (int) imgWoodFish.getTag();
            if (soundPool != null) {
                soundPool.stop(streamId);
            }
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    private long lastPressBackKeyTime = 0;
    public void uploadJapaData(){
        long currTime = System.currentTimeMillis();
        // Ignores calls within one second of the last one, e.g. presses at 5000 ms then 5600 ms
        // send once.
        if (currTime - lastPressBackKeyTime < 1000) { return; }
        lastPressBackKeyTime = currTime;

        // When offline, nothing is sent and the page stays open.
        if(!RegHelper.isNetwork(RepairJapaStartPage.this)){ return; }

        JSONObject jsonObject = new JSONObject();
        UserData mUserData = ((App) getApplication()).getUserData();
        try {
            jsonObject.put("userid", mUserData == null ? "" : mUserData.getUserid());
            jsonObject.put("token", mUserData == null ? "" : mUserData.getToken());
            // Without a positive `rid` the record is posted with no `rid` key.
            if(rid > 0){ jsonObject.put("rid", rid); }
            jsonObject.put("htype", 1);
            jsonObject.put("rtype", rtype);
            jsonObject.put("rname", rname);
            jsonObject.put("total_stat", total_satt);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The request is not kept as a Disposable, so it is not cancelled when the page closes.
        HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=record", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onJapaResult(code, message, result);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onJapaResult(code, message, null);
            }
        });
    }

    public void onJapaResult(int code, String message, String result){
        // Only a code-0 reply closes the page; any other reply shows its message and keeps the
        // count.
        if(code == 0){
            finish();
        }else{
            doToast(message);
        }
    }
}
