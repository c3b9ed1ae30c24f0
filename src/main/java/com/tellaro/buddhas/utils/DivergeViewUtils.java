package com.tellaro.buddhas.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.widget.hipraiseamination.HiPraiseAnimationView;

import java.util.Random;

/**
 * The flares that float up over the live room when viewers like it, drawn by the page's
 * HiPraiseAnimationView. It follows the page: onResume starts the view, onPause and onDestroy
 * stop it.
 */
public class DivergeViewUtils {
    private static final int[] FLARES = {R.drawable.diverge_flare_1_utils, R.drawable.diverge_flare_2_utils,
            R.drawable.diverge_flare_3_utils};

    private final Activity activity;
    private HiPraiseAnimationView praiseView;
    private final Random random = new Random();

    public DivergeViewUtils(Activity activity, HiPraiseAnimationView praiseView) {
        this.activity = activity;
        this.praiseView = praiseView;
    }

    /**
     * Sends up one flare of a colour picked at random.
     */
    public void addFlar() {
        if (praiseView == null) {
            return;
        }
        Drawable drawable = ContextCompat.getDrawable(activity, FLARES[random.nextInt(FLARES.length)]);
        if (drawable != null) {
            praiseView.addPraise(drawable);
        }
    }

    public void onResume() {
        if (praiseView != null) {
            praiseView.start();
        }
    }

    public void onPause() {
        if (praiseView != null) {
            praiseView.stop();
        }
    }

    public void onDestroy() {
        if (praiseView != null) {
            praiseView.stop();
            praiseView = null;
        }
    }
}
