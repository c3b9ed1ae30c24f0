/*
 * Turns touches into click, long-press and release callbacks, and draws recording progress as a
 * ring. onTouchEvent posts longPressRunnable on press and removes it on release, so longClicked
 * records whether the long-press time passed and picks onLift or onClick. setProgress and setSplit
 * feed progress and splits, animateDot feeds dotScale, and onDraw reads all three. The over flag
 * ties onOver to the first time progress reaches max, until a progress of 0 or less resets it.
 */
package com.tellaro.buddhas.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Round record button with a progress ring. A tap calls onClick; with long touch switched on, a
 * press held for the long-press time calls onLongClick and its release onLift. onOver comes once
 * when the progress reaches the maximum. startSmaller shrinks the inner dot for recording,
 * stopSmaller brings it back.
 */
public class RecordedButton extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint splitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * Progress values where each new part began, drawn as short white marks on the ring.
     */
    private final List<Long> splits = new ArrayList<>();
    private OnGestureListener onGestureListener;
    private int max = 100;
    private long progress;
    private boolean notMove;
    private boolean responseLongTouch = true;
    private boolean longClicked;
    /**
     * Set once onOver has fired, so later values at or above max don't call it again.
     */
    private boolean over;
    private float dotScale = 1f;
    private float downX;
    private float downY;
    private ValueAnimator dotAnimator;

    /**
     * Runs only if the finger is still down after the long-press timeout, because release and
     * cancel remove it; its flag then makes the release report onLift instead of onClick.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longClicked = true;
            if (onGestureListener != null) {
                onGestureListener.onLongClick();
            }
        }
    };

    public RecordedButton(Context context) {
        this(context, null);
    }

    public RecordedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(0xccffffff);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setColor(0xffff4040);
        splitPaint.setStyle(Paint.Style.STROKE);
        splitPaint.setStrokeWidth(4 * density);
        splitPaint.setColor(0xffffffff);
        dotPaint.setColor(0xffff4040);
    }

    public void setOnGestureListener(OnGestureListener onGestureListener) {
        this.onGestureListener = onGestureListener;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * Progress in the same unit as the maximum (milliseconds for the recorders). Reaching the
     * maximum calls onOver once; 0 clears the progress and the split marks.
     */
    public void setProgress(long progress) {
        // The stored value is clamped, but the checks below use the raw argument: with max 100,
        // 150 stores 100 and calls onOver, a later 120 calls nothing, and 0 resets both.
        this.progress = Math.min(progress, max);
        if (progress <= 0) {
            splits.clear();
            over = false;
        } else if (progress >= max && !over) {
            over = true;
            if (onGestureListener != null) {
                onGestureListener.onOver();
            }
        }
        invalidate();
    }

    public long getCurrentPro() {
        return progress;
    }

    /**
     * Marks the current progress on the ring where a new part of the recording starts.
     */
    public void setSplit() {
        splits.add(progress);
        invalidate();
    }

    /**
     * true keeps the button in place; false lets it follow the finger while pressed.
     */
    public void setNotMove(boolean notMove) {
        this.notMove = notMove;
    }

    public void setResponseLongTouch(boolean responseLongTouch) {
        this.responseLongTouch = responseLongTouch;
    }

    public void startSmaller() {
        animateDot(0.5f);
    }

    public void stopSmaller() {
        animateDot(1f);
    }

    private void animateDot(float target) {
        if (dotAnimator != null) {
            dotAnimator.cancel();
        }
        // Cancelling the running animator and starting from the current dotScale lets a shrink
        // that is reversed halfway run back from where it stopped instead of jumping.
        dotAnimator = ValueAnimator.ofFloat(dotScale, target).setDuration(200);
        dotAnimator.addUpdateListener(animation -> {
            dotScale = (float) animation.getAnimatedValue();
            invalidate();
        });
        dotAnimator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                longClicked = false;
                downX = event.getRawX();
                downY = event.getRawY();
                if (responseLongTouch) {
                    // Without long touch nothing is posted, so every ACTION_UP becomes onClick.
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                // Returning true on down is what makes the view receive the following move and up
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!notMove) {
                    // Offsets are measured on screen from the down point, so the button follows
                    // the finger even though its own position shifts.
                    setTranslationX(event.getRawX() - downX);
                    setTranslationY(event.getRawY() - downY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                setTranslationX(0);
                setTranslationY(0);
                if (onGestureListener != null) {
                    if (longClicked) {
                        onGestureListener.onLift();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        onGestureListener.onClick();
                    }
                }
                longClicked = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = ringPaint.getStrokeWidth();
        // The stroke is centred on the circle, so subtracting a full stroke width keeps the ring
        // inside the view; a 100 px view at density 2 gives stroke 8, radius 42 and an inner dot
        // of 26 px, or 13 px when shrunk.
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius, ringPaint);
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        if (max > 0) {
            // The arc starts at the top (-90 degrees) and sweeps clockwise; progress 25 of max 100
            // sweeps 90 degrees. The max > 0 check keeps a zero maximum out of the division.
            canvas.drawArc(arcRect, -90, 360f * progress / max, false, progressPaint);
            for (long split : splits) {
                // Each split is a 2 degree white arc drawn over the progress at the angle of its
                // value.
                canvas.drawArc(arcRect, -90 + 360f * split / max, 2, false, splitPaint);
            }
        }
        canvas.drawCircle(cx, cy, (radius - stroke * 2) * dotScale, dotPaint);
    }

    public interface OnGestureListener {
        void onLongClick();

        void onClick();

        void onLift();

        void onOver();
    }
}
