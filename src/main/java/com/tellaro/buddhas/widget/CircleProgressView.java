/*
 * Draws the track and the arc with one stroke paint, set up once in the constructor and recoloured
 * before each shape; onDraw centres a square oval in the padded area, sized to its shorter side.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import android.widget.ProgressBar;

/**
 * Determinate ProgressBar drawn as a ring: a faint full circle, and over it an arc from the top,
 * clockwise, for progress / max.
 */
public class CircleProgressView extends ProgressBar {

    private static final int COLOR_RING = 0x66FFFFFF;
    private static final int COLOR_PROGRESS = 0xFFFFB300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float ringWidth;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        // The horizontal style is determinate; the default ProgressBar style only spins and
        // ignores setProgress.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        // Three density-independent pixels as screen pixels, e.g. 6 px at density 2.
        ringWidth = 3 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The stroke straddles the oval's edge, so shrinking by one stroke width keeps half a
        // stroke inside each side; e.g. a 100 by 80 padded area at density 2 gives 80 - 6 = 74.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - ringWidth;
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        oval.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        paint.setColor(COLOR_RING);
        canvas.drawOval(oval, paint);
        if (getMax() > 0) {
            paint.setColor(COLOR_PROGRESS);
            // Starting at -90 puts the arc's start at the top; e.g. progress 25 of max 100 sweeps
            // 90 degrees. The max check above keeps this from dividing by zero.
            canvas.drawArc(oval, -90, 360f * getProgress() / getMax(), false, paint);
        }
    }
}
