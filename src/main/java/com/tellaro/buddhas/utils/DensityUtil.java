package com.tellaro.buddhas.utils;

import android.content.Context;

/**
 * dp to pixel conversion with the screen density of the given context.
 */
public class DensityUtil {

    /**
     * Rounded to the nearest pixel, e.g. 60 dp at density 3.0 gives 180.
     */
    public static int dp2px(Context context, int dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
