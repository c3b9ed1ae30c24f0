/*
 * Image view that either plays a FrameAnimation built from four drawables or shows a single
 * resource; setFrameAnimation builds the animation once, and setMyImageResource releases it before
 * switching to a still image.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.FrameAnimation;

public class FubaoImageView extends AppCompatImageView {

    FrameAnimation frameAnimation;

    public FubaoImageView(Context context) {
        super(context);
    }

    public FubaoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The frames are handed over in this order, icon4 first.
     */
    int[] intRes = {R.drawable.image_fubao_live_icon4,

                    R.drawable.image_fubao_live_icon3,
                    R.drawable.image_fubao_live_icon2,
                    R.drawable.image_fubao_live_icon1};

    public boolean isRunning() {
        return frameAnimation != null && !frameAnimation.isPause();
    }

    public void setFrameAnimation(){
        // The current image is cleared first; a later call reuses the existing animation rather
        // than building another.
        setImageResource(0);
        if (frameAnimation == null)
            frameAnimation = new FrameAnimation(this,intRes,100,true);
    }

    public void setMyImageResource(int resid){
        if (frameAnimation != null){
            frameAnimation.release();
            frameAnimation = null;
        }

        super.setImageResource(resid);
    }
}
