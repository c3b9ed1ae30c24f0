// Replacement for LargeImageView (com.shizhefei.view.largeimage.LargeImageView): shows a tall image
// (a resource or a decoder factory's image) at the view's width, decoded at the smallest reduction
// that still fills that width, and scrolls it vertically with the finger. A tap is a click.
package com.shizhefei.view.largeimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.shizhefei.view.largeimage.factory.BitmapDecoderFactory;

import java.io.IOException;

/**
 * Has no zoom, which the library view supports by gesture.
 */
public class LargeImageView extends View {
    private BitmapDecoderFactory mFactory;
    private Drawable mDrawable;
    private Bitmap mBitmap;
    private int mDecodedForWidth;
    private final Rect mDst = new Rect();
    private final GestureDetector mGestures;

    public LargeImageView(Context context) {
        this(context, null);
    }

    public LargeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(0, clamp(getScrollY() + (int) dy));
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }
        });
    }

    public void setImage(int resId) {
        mFactory = null;
        mBitmap = null;
        mDrawable = getContext().getResources().getDrawable(resId, getContext().getTheme());
        scrollTo(0, 0);
        invalidate();
    }

    public void setImage(BitmapDecoderFactory factory) {
        mDrawable = null;
        mBitmap = null;
        mFactory = factory;
        mDecodedForWidth = 0;
        scrollTo(0, 0);
        invalidate();
    }

    private int imageHeightAtWidth(int width) {
        if (mBitmap != null && mBitmap.getWidth() > 0) {
            return (int) ((long) mBitmap.getHeight() * width / mBitmap.getWidth());
        }
        if (mDrawable != null && mDrawable.getIntrinsicWidth() > 0) {
            return (int) ((long) mDrawable.getIntrinsicHeight() * width / mDrawable.getIntrinsicWidth());
        }
        return 0;
    }

    private int clamp(int scrollY) {
        int max = Math.max(0, imageHeightAtWidth(getWidth()) - getHeight());
        return Math.max(0, Math.min(max, scrollY));
    }

    /**
     * Decodes the whole image into one subsampled bitmap inside onDraw on the UI thread, leaving
     * null on an IO or memory error; the library loads tiles in the background with
     * BitmapRegionDecoder.
     */
    private void decodeIfNeeded(int width) {
        if (mFactory == null || width <= 0 || mDecodedForWidth == width) {
            return;
        }
        mDecodedForWidth = width;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            mFactory.decode(bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            while (bounds.outWidth / (opts.inSampleSize * 2) >= width) {
                opts.inSampleSize *= 2;
            }
            mBitmap = mFactory.decode(opts);
        } catch (IOException | OutOfMemoryError e) {
            mBitmap = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        decodeIfNeeded(width);
        int height = imageHeightAtWidth(width);
        if (height <= 0) {
            return;
        }
        // A short image is centred vertically.
        int top = height < getHeight() ? (getHeight() - height) / 2 : 0;
        mDst.set(0, top, width, top + height);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, mDst, null);
        } else if (mDrawable != null) {
            mDrawable.setBounds(mDst);
            mDrawable.draw(canvas);
        }
    }
}
