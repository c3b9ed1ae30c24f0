/*
 * An ImageView that either cycles four daily-event drawables through FrameAnimation or shows one
 * fixed image. setFrameAnimation clears the current image and creates the animation only once.
 * setMyImageResource releases any animation before showing a plain resource, so the two modes
 * don't overlap.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.FrameAnimation;

/**
 * 可播放帧动画的ImageView，详情请查看FrameAnimation
 */

public class DailyImageView extends AppCompatImageView {
    FrameAnimation frameAnimation;
    /**
     * Frames in playback order; event4 comes first.
     */
    int[] intRes={
            R.drawable.image_daily_event4,
            R.drawable.image_daily_event1,
            R.drawable.image_daily_event2,
            R.drawable.image_daily_event3
    };

    public DailyImageView(Context context) {
        super(context);
    }

    public DailyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRunning(){
        // Counts as running only when an animation exists and is not paused.
        return frameAnimation!=null&&!frameAnimation.isPause();
    }

    public void setFrameAnimation(){
        // Resource 0 clears the current image before the frames take over; an existing animation
        // is kept rather than recreated.
        setImageResource(0);
        if (frameAnimation==null){
            frameAnimation=new FrameAnimation(this,intRes,300,true);
        }
    }

    public void setMyImageResource(int resId) {
        if (frameAnimation!=null){
            // Released and cleared so that a later setFrameAnimation builds a fresh animation.
            frameAnimation.release();
            frameAnimation=null;
        }
        super.setImageResource(resId);
    }
}
