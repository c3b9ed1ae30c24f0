package com.tellaro.buddhas.widget.hipraiseamination;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Praise layer of the live room: each added picture rises from the bottom middle on a swaying path
 * and fades out over 3 s. Pictures move only between start and stop.
 */
public class HiPraiseAnimationView extends View {

    private static final long DURATION = 3000;

    private final List<Praise> praises = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (running && !praises.isEmpty()) {
                postOnAnimation(this);
            }
        }
    };

    public HiPraiseAnimationView(Context context) {
        this(context, null);
    }

    public HiPraiseAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        running = true;
        removeCallbacks(frame);
        postOnAnimation(frame);
    }

    /**
     * Stops the motion and drops the pictures still on the way.
     */
    public void stop() {
        running = false;
        removeCallbacks(frame);
        praises.clear();
        invalidate();
    }

    public void addPraise(Bitmap bitmap) {
        if (!running || bitmap == null) {
            return;
        }
        // Each picture gets its own sway: a width of up to a third of the view and a phase.
        praises.add(new Praise(bitmap, SystemClock.uptimeMillis(), random.nextFloat() * 2 - 1, random.nextFloat() * 6.28f));
        if (praises.size() == 1) {
            removeCallbacks(frame);
            postOnAnimation(frame);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        Iterator<Praise> iterator = praises.iterator();
        while (iterator.hasNext()) {
            Praise praise = iterator.next();
            float t = (now - praise.startTime) / (float) DURATION;
            if (t >= 1) {
                iterator.remove();
                continue;
            }
            Bitmap bitmap = praise.bitmap;
            float x = getWidth() / 2f - bitmap.getWidth() / 2f
                    + (float) Math.sin(t * 6.28f + praise.phase) * praise.sway * getWidth() / 6f;
            float y = (getHeight() - bitmap.getHeight()) * (1 - t);
            paint.setAlpha((int) (255 * (1 - t)));
            canvas.drawBitmap(bitmap, x, y, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    private static class Praise {
        final Bitmap bitmap;
        final long startTime;
        final float sway;
        final float phase;

        Praise(Bitmap bitmap, long startTime, float sway, float phase) {
            this.bitmap = bitmap;
            this.startTime = startTime;
            this.sway = sway;
            this.phase = phase;
        }
    }
}
