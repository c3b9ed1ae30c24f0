// Replacement for the audio wave view (com.shuyu.waveview.AudioWaveView): draws the amplitudes that a
// recorder or player puts in getRecList() as bars about the centre line, newest at the right, one
// per dp, redrawn every 50 ms between startView() and stopView(). Unless given an exact height it is
// 150 dp tall (less if the parent has less room).
package com.shuyu.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioWaveView extends View {
    private static final int REDRAW_MS = 50;
    private static final int DEFAULT_HEIGHT_DP = 150;

    private final List<Short> mRecList = Collections.synchronizedList(new ArrayList<Short>());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mRunning;

    public AudioWaveView(Context context) {
        this(context, null);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density / 2));
    }

    /** The list the audio side appends amplitudes to; it may be written from another thread. */
    public List<Short> getRecList() {
        return mRecList;
    }

    public void startView() {
        if (!mRunning) {
            mRunning = true;
            post(mRedraw);
        }
    }

    public void stopView() {
        mRunning = false;
        removeCallbacks(mRedraw);
        invalidate();
    }

    private final Runnable mRedraw = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                invalidate();
                postDelayed(this, REDRAW_MS);
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float mid = getHeight() / 2f;
        float step = Math.max(1f, getResources().getDisplayMetrics().density);
        canvas.drawLine(0, mid, width, mid, mPaint);
        Short[] samples;
        synchronized (mRecList) {
            samples = mRecList.toArray(new Short[0]);
        }
        int count = Math.min(samples.length, (int) (width / step));
        for (int i = 0; i < count; i++) {
            Short s = samples[samples.length - count + i];
            float half = s == null ? 0 : Math.abs(s) / (float) Short.MAX_VALUE * mid;
            float x = width - (count - i) * step;
            canvas.drawLine(x, mid - half, x, mid + half, mPaint);
        }
    }
}
