/*
 * Bound service that plays one audio URL through a single MediaPlayer and reports to one listener.
 * A client binds, takes the instance from MyBinder, sets the listener and the data source, then
 * calls play. The player is prepared asynchronously, and PreparedListener starts it through
 * resume. While playing, the handler reports the position every second until a pause. The listener
 * is called without null checks, so it must be set before playback or completion.
 */
package com.tellaro.buddhas;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tellaro.common.LogUtils;

public class MusicService extends Service {

    private MediaPlayer musicPlayer;
    /**
     * Shared by pause, resume, PreparedListener and the handler loop. The loop keeps posting only
     * while this flag is false.
     */
    private boolean isPause;
    private String url;
    private OnMusicServiceListenter listenter;
    public MusicService() {
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the progress tick. Each tick reports the position and posts the next
            // one 1000 ms later, and the chain ends as soon as a tick finds the player paused or
            // gone.
            switch (msg.what) {
                case 1:
                    if (musicPlayer != null && !isPause) {
                        int currentTime = musicPlayer.getCurrentPosition();
                        listenter.setProgress(currentTime);
                        handler.sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };



    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder that exposes this service object directly to the client.
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        LogUtils.e("dd", "--dd service:");
        super.onCreate();
        musicPlayer = new MediaPlayer();
        musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listenter.onCompletion();
            }
        });

    }

    public OnMusicServiceListenter getListenter() {
        return listenter;
    }

    public void setListenter(OnMusicServiceListenter listenter) {
        this.listenter = listenter;
    }

    public void setDataSource(String url){
        this.url = url;
    }

    /**
     * Resets the player so that a new URL can be set, then prepares it in the background.
     * currentTime is handed to PreparedListener so the seek happens once the player is ready.
     */
    public void play(int currentTime) {
        try {LogUtils.e("dd","--dd service:play");
            musicPlayer.reset();
            musicPlayer.setDataSource(url);
            musicPlayer.prepareAsync();
            musicPlayer.setOnPreparedListener(new PreparedListener(currentTime));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void pause(){
        if (musicPlayer != null && musicPlayer.isPlaying()) {
            musicPlayer.pause();
            isPause = true;
            listenter.switchPlay(true);
        }
    }

    public void resume(){
        if (isPause) {
            musicPlayer.start();
            isPause = false;
            // Any pending tick is removed before a new one is sent, so only one progress chain
            // runs at a time.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
            listenter.switchPlay(isPause);
        }
    }


    public void stop(){
        if (musicPlayer != null) {
            musicPlayer.stop();
            // The prepared listener is cleared before prepare() so that preparing again cannot run
            // the PreparedListener from play(), which would resume playback.
            musicPlayer.setOnPreparedListener(null);
            try {
                musicPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPause() {
        return isPause;
    }

    public void seekTo(int progress) {
        int duration = musicPlayer.getDuration();
        // progress is a percentage of the duration. For example, a duration of 200000 ms with
        // progress 50 seeks to 100000 ms.
        int currentPosition = duration * progress / 100;
        musicPlayer.seekTo(currentPosition);
    }

    private class PreparedListener implements MediaPlayer.OnPreparedListener {
        private int currentTime;

        public PreparedListener(int currentTime) {
            this.currentTime = currentTime;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Setting the pause flag first makes resume() pass its check. It then starts the
            // player, begins the progress ticks and reports switchPlay(false).
            isPause = true;resume();
            LogUtils.e("dd","--dd service:onPrepared");
            if (currentTime > 0) {// 如果音乐不是从头播放
                musicPlayer.seekTo(currentTime);
            }
            if(musicPlayer!=null){
                listenter.setDuration(musicPlayer.getDuration());
            }
        }
    }




    public class MyBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onDestroy() {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * Callbacks to the bound client for completion, position, duration and play/pause state.
     * setProgress and setDuration receive milliseconds as returned by MediaPlayer.
     */
    public interface OnMusicServiceListenter {
        void onCompletion();
        void setProgress(int progress);
        void setDuration(int duration);
        void switchPlay(boolean pause);

    }
}
