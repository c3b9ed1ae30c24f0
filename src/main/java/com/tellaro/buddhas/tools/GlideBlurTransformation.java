/*
 * A Glide transformation that shrinks the source bitmap by a sampling factor and then blurs it,
 * trying GlideRSBlur first and falling back to GlideFastBlur. The constructors only fill in
 * defaults: a radius of 25 and a sampling of 1. When no pool is given, they take the bitmap pool
 * from Glide.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

public class GlideBlurTransformation implements Transformation<Bitmap> {
    private static int MAX_RADIUS = 25;
    private static int DEFAULT_DOWN_SAMPLING = 1;

    private Context mContext;
    private BitmapPool mBitmapPool;
    private int mRadius;
    private int mSampling;

    public GlideBlurTransformation(Context context) {
        this(context, Glide.get(context).getBitmapPool(), MAX_RADIUS, DEFAULT_DOWN_SAMPLING);
    }

    public GlideBlurTransformation(Context context, BitmapPool pool) {
        this(context, pool, MAX_RADIUS, DEFAULT_DOWN_SAMPLING);
    }

    public GlideBlurTransformation(Context context, BitmapPool pool, int radius) {
        this(context, pool, radius, DEFAULT_DOWN_SAMPLING);
    }

    public GlideBlurTransformation(Context context, int radius) {
        this(context, Glide.get(context).getBitmapPool(), radius, DEFAULT_DOWN_SAMPLING);
    }

    public GlideBlurTransformation(Context context, int radius, int sampling) {
        this(context, Glide.get(context).getBitmapPool(), radius, sampling);
    }

    public GlideBlurTransformation(Context context, BitmapPool pool, int radius, int sampling) {
        // Keeps the application context rather than the caller's, so the transformation does not
        // hold on to an Activity.
        mContext = context.getApplicationContext();
        mBitmapPool = pool;
        mRadius = radius;
        mSampling = sampling;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();

        int width = source.getWidth();
        int height = source.getHeight();
        // These are integer divisions, so sampling must be non-zero or this line throws. With
        // sampling 2, a 401x300 source gives 200x150; with the default of 1 the size is unchanged.
        int scaledWidth = width / mSampling;
        int scaledHeight = height / mSampling;

        // Reuses a pooled ARGB_8888 bitmap of the scaled size when one is available, and otherwise
        // allocates a new one.
        Bitmap bitmap = mBitmapPool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by 1/sampling draws the whole source into the smaller bitmap, and the
        // filter flag smooths the down-scale.
        canvas.scale(1 / (float) mSampling, 1 / (float) mSampling);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, 0, 0, paint);

        // RenderScript blur when available, software blur as fallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                bitmap = GlideRSBlur.blur(mContext, bitmap, mRadius);
            } catch (Exception e) {
                // Any exception from the RenderScript path falls back to the software blur on the
                // same bitmap.
                bitmap = GlideFastBlur.blur(bitmap, mRadius, true);
            }
        } else {
            bitmap = GlideFastBlur.blur(bitmap, mRadius, true);
        }

        // Wraps the result so that Glide can return it to mBitmapPool when it is released.
        return BitmapResource.obtain(bitmap, mBitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }

    @Override
    public String toString() {
        return "GlideBlurTransformation(radius=" + mRadius + ", sampling=" + mSampling + ")";
    }
}
