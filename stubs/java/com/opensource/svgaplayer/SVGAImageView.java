// Stand-in for the SVGA player view (com.opensource.svgaplayer.SVGAImageView): an ImageView. The SVGA
// renderer is not rebuilt, so an animation that starts finishes on the next main-thread turn and
// the callback hears onFinished, as at the end of a played animation.
package com.opensource.svgaplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {
    private SVGACallback mCallback;
    private boolean mAnimating;

    public SVGAImageView(Context context) {
        super(context);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(SVGACallback callback) {
        mCallback = callback;
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    public void startAnimation() {
        if (mAnimating) {
            return;
        }
        mAnimating = true;
        post(mFinish);
    }

    public void stopAnimation() {
        removeCallbacks(mFinish);
        mAnimating = false;
    }

    private final Runnable mFinish = new Runnable() {
        @Override
        public void run() {
            if (!mAnimating) {
                return;
            }
            mAnimating = false;
            if (mCallback != null) {
                mCallback.onFinished();
            }
        }
    };
}
