package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.zallemex.videoplayer.JCVideoPlayer;
import com.zallemex.videoplayer.JCVideoPlayerStandard;

/**
 * 视频播放: plays the video given in "video_url" (a server URL or a local file) with
 * "video_cover_url" as its cover until it starts. The player's own back button closes the page
 * through the "VIDEO_PLAYER_FINISH" broadcast.
 */
public class SimpleVideoPage extends BaseActivity {
    JCVideoPlayerStandard videoplayerStandard = null;
    boolean playStatu;

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("VIDEO_PLAYER_FINISH".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_video_page);
        registerReceiver(mReceiver, new IntentFilter("VIDEO_PLAYER_FINISH"));

        findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoplayerStandard = (JCVideoPlayerStandard) findViewById(R.id.videoplayerStandard);

        String video_url = getIntent().getStringExtra("video_url");
        String video_cover_url = getIntent().getStringExtra("video_cover_url");
        if (TextUtils.isEmpty(video_url)) {
            doToast("播放地址错误");
            finish();
            return;
        }
        videoplayerStandard.setUp(video_url, 0, "");
        TCUtils.showSquarepicWithUrl(this, videoplayerStandard.thumbImageView, video_cover_url, R.drawable.tencent_video_base_picture);
        videoplayerStandard.startVideo();
    }

    @Override
    public void onBackPressed() {
        // Leaving fullscreen comes first; the page closes on the next back press.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playStatu) videoplayerStandard.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a video that was playing is started again in onResume.
        playStatu = videoplayerStandard.getPlayStatu();
        videoplayerStandard.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        videoplayerStandard.onDestroy();
    }
}
