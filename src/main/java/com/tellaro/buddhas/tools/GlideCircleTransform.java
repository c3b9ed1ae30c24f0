/*
 * A Glide bitmap transformation that crops each loaded image into a circle through
 * TCUtils.createCircleImage.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.tellaro.buddhas.tencent.base.TCUtils;

import java.security.MessageDigest;

public class GlideCircleTransform extends BitmapTransformation {

    public GlideCircleTransform(Context context) {

    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The pool and the requested output size play no part; the result depends only on the
        // input bitmap and the fixed 0 argument.
        return TCUtils.createCircleImage(toTransform, 0);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }

    @Override
    public String toString() {
        return getClass().getName();
    }
}
