/*
 * Animates floating icons. addPraise records each icon with its start time and a random sway.
 * onDraw works out each icon's place and alpha from the fraction of DURATION that has passed, and
 * drops finished icons. Drawing keeps itself going by asking for another frame after each pass
 * that still holds icons, so no timer is needed.
 */
package com.tellaro.buddhas.widget.hipraiseamination;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Draws praise icons that rise from the bottom centre to the top, swaying sideways and fading
 * out, like hearts floating up in a live room. Icons are drawn only between start and stop.
 */
public class HiPraiseAnimationView extends View {
    /**
     * Milliseconds each icon takes from the bottom to the top.
     */
    private static final long DURATION = 2500;

    private final List<Praise> praises = new ArrayList<Praise>();
    private final Random random = new Random();
    private boolean running = false;

    private static class Praise {
        Drawable drawable;
        long startTime;
        float sway;
        float phase;
    }

    public HiPraiseAnimationView(Context context) {
        super(context);
    }

    public HiPraiseAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        running = true;
        invalidate();
    }

    /**
     * Stops drawing and drops the icons still on their way.
     */
    public void stop() {
        running = false;
        praises.clear();
        invalidate();
    }

    /**
     * Sends one icon up; ignored while stopped.
     */
    public void addPraise(Drawable drawable) {
        if (!running) {
            return;
        }
        Praise praise = new Praise();
        // mutate keeps the alpha set for this icon from changing other users of the same
        // drawable's shared state.
        praise.drawable = drawable.mutate();
        praise.startTime = SystemClock.uptimeMillis();
        // Amplitude is random, up to 30% of the width either side. The width is read now, so an
        // icon added before layout gets no sway.
        praise.sway = (random.nextFloat() - 0.5f) * getWidth() * 0.6f;
        praise.phase = random.nextFloat() * (float) Math.PI;
        praises.add(praise);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running || praises.isEmpty()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        Iterator<Praise> iterator = praises.iterator();
        while (iterator.hasNext()) {
            Praise praise = iterator.next();
            // Elapsed fraction of the run, on the same uptime clock as startTime.
            float t = (now - praise.startTime) / (float) DURATION;
            if (t >= 1f) {
                iterator.remove();
                continue;
            }
            // A drawable with no intrinsic size is drawn square, a quarter of the view's width.
            int w = praise.drawable.getIntrinsicWidth() > 0 ? praise.drawable.getIntrinsicWidth() : getWidth() / 4;
            int h = praise.drawable.getIntrinsicHeight() > 0 ? praise.drawable.getIntrinsicHeight() : w;
            // The sway makes one full sine cycle over the run and grows with t from zero. For
            // example, at t = 0.25 with phase 0 the offset is sway * 1 * 0.25.
            float x = getWidth() / 2f + praise.sway * (float) Math.sin(praise.phase + t * Math.PI * 2) * t - w / 2f;
            // y moves from getHeight() - h at t = 0 to 0 at t = 1, while alpha falls from 255 to
            // 0.
            float y = (getHeight() - h) * (1f - t);
            praise.drawable.setBounds((int) x, (int) y, (int) x + w, (int) y + h);
            praise.drawable.setAlpha((int) (255 * (1f - t)));
            praise.drawable.draw(canvas);
        }
        if (!praises.isEmpty()) {
            // A new frame is asked for only while icons remain; addPraise's invalidate starts the
            // loop again.
            postInvalidateOnAnimation();
        }
    }
}
