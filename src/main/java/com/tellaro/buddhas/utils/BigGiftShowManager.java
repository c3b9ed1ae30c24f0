/*
 * Plays queued gift animations one at a time in a single SVGAImageView. Callers add GiftAnimObject
 * entries with addGiftWay, and a daemon Timer calls showGiftAnim every 2 seconds on its own thread
 * to start the next entry once the view is idle. The view's tag holds a Boolean busy flag: it is
 * set to true before parsing starts and set back to false when the animation finishes, when
 * parsing fails or when an exception is thrown, which keeps a second animation from starting while
 * one is still loading. Both queue methods are synchronized so adding and taking entries do not
 * interleave, and leakHandle stops the animation and the timer when the owner is torn down.
 */
package com.tellaro.buddhas.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.tellaro.buddhas.tencent.GiftAnimObject;
import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 礼物大动画展示
 */
public class BigGiftShowManager {
    private LinkedList<GiftAnimObject> giftQueue;
    private SVGAImageView svgaImageView;

    private Activity cxt;
    SVGAParser parser;
    Timer timer;

    public BigGiftShowManager(Activity activity, SVGAImageView svgaImageView) {
        cxt = activity;
        this.svgaImageView = svgaImageView;
        // The tag has to start as false because showGiftAnim casts it to Boolean and unboxes it,
        // and a null tag would throw there.
        svgaImageView.setTag(false);
        // 初始化SVGAParser
        parser = new SVGAParser(cxt);

        giftQueue = new LinkedList<GiftAnimObject>();

        this.svgaImageView.setCallback(new SVGACallback() {
            @Override
            public void onPause() {

            }

            @Override
            public void onFinished() {
                // Clearing the busy flag here is what lets the next timer tick start the next
                // queued gift.
                BigGiftShowManager.this.svgaImageView.setTag(false);
            }

            @Override
            public void onRepeat() {

            }

            @Override
            public void onStep(int i, double v) {

            }
        });

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                showGiftAnim();
            }
        };

        timer = new Timer(true);
        // The first tick runs at once and then one every 2000 ms, so a queued gift waits up to
        // about 2 seconds before it starts.
        timer.schedule(task, 0, 2000);
    }

    /**
     * 展示动画
     */
    public synchronized void showGiftAnim() {
        if (giftQueue.isEmpty())
            return;
        try {
            GiftAnimObject obj = giftQueue.getFirst();
            if (obj != null) {
                // An entry is removed only when the view is neither animating nor busy, so while
                // one is playing the head stays queued for a later tick.
                if (!svgaImageView.isAnimating() && !(Boolean) svgaImageView.getTag()) {
                    try {
                        obj = giftQueue.removeFirst();
                        switch (obj.animType) {
                            case 1:
                                    // The flag is set before the asynchronous parse so a tick
                                    // arriving before onComplete sees the view as busy.
                                    svgaImageView.setTag(true);
                                // Type 1 treats flashName as a file path and parses that file;
                                // every other type loads an asset named flashName plus ".svga".
                                FileInputStream fis = new FileInputStream(new File(obj.flashName));
                                parser.parse(fis, "", new SVGAParser.ParseCompletion() {
                                    @Override
                                    public void onComplete(SVGAVideoEntity videoItem) {
                                        SVGADrawable drawable = new SVGADrawable(videoItem);
                                        if (svgaImageView != null) {
                                            svgaImageView.setImageDrawable(drawable);
                                            svgaImageView.startAnimation();
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        if (svgaImageView != null) {
                                                svgaImageView.setTag(false);
                                        }
                                    }
                                });
                                break;
                            default:
                                if (TextUtils.isEmpty(obj.flashName)) {
                                    // An empty name returns here after the entry has already been
                                    // removed, so that gift is dropped without playing and the
                                    // flag stays false.
                                    return;
                                }
                                // Opening and closing the asset checks that it exists; if it is
                                // missing the IOException reaches the catch below before the flag
                                // is set.
                                cxt.getAssets().open(obj.flashName+".svga").close();
                                    svgaImageView.setTag(true);
                                parser.parse(obj.flashName+".svga", new SVGAParser.ParseCompletion() {
                                    @Override
                                    public void onComplete(SVGAVideoEntity videoItem) {
                                        SVGADrawable drawable = new SVGADrawable(videoItem);
                                        if (svgaImageView != null) {
                                            svgaImageView.setImageDrawable(drawable);
                                            svgaImageView.startAnimation();
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        if (svgaImageView != null) {
                                            svgaImageView.setTag(false);
                                        }
                                    }
                                });

                                break;
                        }
                    } catch (Exception e) {
                        // Any failure while starting an animation clears the flag so the queue
                        // does not stall on the entry that failed.
                        if (svgaImageView != null) {
                            svgaImageView.setTag(false);
                        }
                        e.printStackTrace();
                    }

                }
            }

        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加动画
     *
     * @param way
     * @param animObject
     */
    public synchronized void addGiftWay(int way, GiftAnimObject animObject) {
        // Mode 1 always appends, so repeated gifts all play. Other modes drop an entry whose
        // identifier and giftId already match a queued one while the queue holds fewer than 40
        // entries, and from 40 on they only drop an entry that is equal to one already queued.
        if (way == 1) {
            //直接添加，排队播放
            giftQueue.add(animObject);

        } else {
            // When the queue was empty the entry is added here, and the loop below then finds that
            // same entry and does not add it a second time.
            if (giftQueue.isEmpty())
                giftQueue.add(animObject);
            if (giftQueue.size() < 40) {
                boolean sameUser = false;
                for (int i = 0; i < giftQueue.size(); i++) {
                    GiftAnimObject obj = giftQueue.get(i);
                    if (obj.identifier.equals(animObject.identifier) && obj.giftId == animObject.giftId) {
                        sameUser = true;
                        break;
                    }
                }
                if (!sameUser)
                    giftQueue.add(animObject);
            } else {
                if (!giftQueue.contains(animObject))
                    giftQueue.add(animObject);
            }
        }
    }

    /**
     * Stopping the timer keeps ticks from reaching the view after the activity is gone; the queue
     * is not cleared.
     */
    public void leakHandle() {
        if (svgaImageView!=null)
        svgaImageView.stopAnimation();
        if (timer != null) {
            timer.cancel();
            timer=null;
        }
        cxt = null;
    }
}
