package com.tellaro.buddhas.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Recording time bar made of parts. setProgress gives the time recorded so far, clipComplete ends
 * the current part there and deleteLast takes the last part away. A mark shows the minimum time.
 */
public class RecordProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> clips = new ArrayList<>();
    private int maxDuration = 1;
    private int minDuration;
    private int progress;

    public RecordProgressView(Context context) {
        this(context, null);
    }

    public RecordProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        invalidate();
    }

    public void setMinDuration(int minDuration) {
        this.minDuration = minDuration;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void clipComplete() {
        if (clips.isEmpty() || clips.get(clips.size() - 1) < progress) {
            clips.add(progress);
        }
        invalidate();
    }

    /**
     * The bar goes back to the end of the part before the last one, or to 0.
     */
    public void deleteLast() {
        if (!clips.isEmpty()) {
            clips.remove(clips.size() - 1);
        }
        progress = clips.isEmpty() ? 0 : clips.get(clips.size() - 1);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        paint.setColor(0x33000000);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(0xffff8a00);
        canvas.drawRect(0, 0, w * Math.min(1f, progress / (float) maxDuration), h, paint);
        paint.setColor(0xffffffff);
        float gap = h / 2f;
        for (int clip : clips) {
            float x = w * clip / (float) maxDuration;
            canvas.drawRect(x - gap / 2, 0, x + gap / 2, h, paint);
        }
        if (minDuration > 0) {
            float x = w * minDuration / (float) maxDuration;
            canvas.drawRect(x - gap / 2, 0, x + gap / 2, h, paint);
        }
    }
}
