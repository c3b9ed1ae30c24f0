// Stand-in for the MP3 stream player (com.piterwilson.audio.MP3RadioStreamPlayer), handed on to
// Android's MediaPlayer: buffering, started, stopped (at the end or on stop()) and error go to the
// delegate. Positions and the duration are in milliseconds. It decodes no samples, so the wave list
// given to setDataList stays as it is.
package com.piterwilson.audio;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.List;

public class MP3RadioStreamPlayer {
    private String mUrl;
    private MP3RadioStreamDelegate mDelegate;
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private boolean mPause;
    private List<Short> mDataList;
    private int mMaxSize;

    public void setUrlString(String url) {
        mUrl = url;
    }

    public void setDelegate(MP3RadioStreamDelegate delegate) {
        mDelegate = delegate;
    }

    public void setDataList(List<Short> dataList, int maxSize) {
        mDataList = dataList;
        mMaxSize = maxSize;
    }

    public void play() throws IOException {
        release();
        final MediaPlayer player = new MediaPlayer();
        mPlayer = player;
        mPause = false;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mPlayer) {
                    return;
                }
                mPrepared = true;
                if (!mPause) {
                    mp.start();
                }
                if (mDelegate != null) {
                    mDelegate.onRadioPlayerPlaybackStarted(MP3RadioStreamPlayer.this);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mPlayer && mDelegate != null) {
                    mDelegate.onRadioPlayerStopped(MP3RadioStreamPlayer.this);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mPlayer && mDelegate != null) {
                    mDelegate.onRadioPlayerError(MP3RadioStreamPlayer.this);
                }
                return true;
            }
        });
        try {
            player.setDataSource(mUrl);
        } catch (IOException | RuntimeException e) {
            if (mDelegate != null) {
                mDelegate.onRadioPlayerError(this);
            }
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        if (mDelegate != null) {
            mDelegate.onRadioPlayerBuffering(this);
        }
        player.prepareAsync();
    }

    public void stop() {
        if (mPlayer == null) {
            return;
        }
        boolean wasPrepared = mPrepared;
        release();
        if (wasPrepared && mDelegate != null) {
            mDelegate.onRadioPlayerStopped(this);
        }
    }

    public void release() {
        MediaPlayer player = mPlayer;
        mPlayer = null;
        mPrepared = false;
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
                // not started yet
            }
            player.release();
        }
    }

    public void setPause(boolean pause) {
        mPause = pause;
        if (mPlayer == null || !mPrepared) {
            return;
        }
        if (pause && mPlayer.isPlaying()) {
            mPlayer.pause();
        } else if (!pause && !mPlayer.isPlaying()) {
            mPlayer.start();
        }
    }

    public boolean isPause() {
        return mPause;
    }

    public void seekTo(int positionMs) {
        if (mPlayer != null && mPrepared) {
            mPlayer.seekTo(positionMs);
        }
    }

    public long getCurPosition() {
        return mPlayer != null && mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mPlayer != null && mPrepared ? mPlayer.getDuration() : 0;
    }
}
