package com.tellaro.buddhas.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Plays a list of drawables on an ImageView, one every duration ms, in the given order. A
 * repeating animation starts again from the first frame; one that does not repeat stops on the
 * last frame.
 */
public class FrameAnimation {
    private final ImageView imageView;
    private final int[] frameRes;
    private final int duration;
    private final boolean isRepeat;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int currentFrame = 0;
    private boolean isPause = true;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (isPause) {
                return;
            }
            imageView.setImageResource(frameRes[currentFrame]);
            if (currentFrame < frameRes.length - 1) {
                currentFrame++;
            } else if (isRepeat) {
                currentFrame = 0;
            } else {
                isPause = true;
                return;
            }
            handler.postDelayed(this, duration);
        }
    };

    /**
     * Starts playing at once.
     */
    public FrameAnimation(ImageView imageView, int[] frameRes, int duration, boolean isRepeat) {
        this(imageView, frameRes, duration, isRepeat, true);
    }

    /**
     * With autoStart false nothing plays until restartAnimation.
     */
    public FrameAnimation(ImageView imageView, int[] frameRes, int duration, boolean isRepeat, boolean autoStart) {
        this.imageView = imageView;
        this.frameRes = frameRes;
        this.duration = duration;
        this.isRepeat = isRepeat;
        if (autoStart) {
            restartAnimation();
        }
    }

    /**
     * Plays again from the first frame, also after release.
     */
    public void restartAnimation() {
        handler.removeCallbacks(nextFrame);
        currentFrame = 0;
        isPause = false;
        nextFrame.run();
    }

    /**
     * True when nothing is playing: before the start, after release, or when a non-repeating
     * animation has shown its last frame.
     */
    public boolean isPause() {
        return isPause;
    }

    /**
     * Stops on the frame now shown.
     */
    public void release() {
        isPause = true;
        handler.removeCallbacks(nextFrame);
    }
}
