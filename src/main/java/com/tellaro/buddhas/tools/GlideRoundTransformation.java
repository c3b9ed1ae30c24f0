/*
 * A Glide bitmap transformation that copies the source into a pooled bitmap of the same size,
 * painting it only inside a rounded rectangle. toString joins radius, margin and corner type into
 * one string. equals, hashCode and the disk cache key are all built from that string, so two
 * instances with the same settings count as the same transformation.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Draws the image with rounded corners of the given radius (px), inset by margin (px) on every
 * side. The context passed to the constructor is not stored.
 */
public class GlideRoundTransformation extends BitmapTransformation {

    public enum CornerType {
        ALL
    }

    private final int radius;
    private final int margin;
    private final CornerType cornerType;

    public GlideRoundTransformation(Context context, int radius, int margin, CornerType cornerType) {
        this.radius = radius;
        this.margin = margin;
        this.cornerType = cornerType;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // The output takes the source's own size, not outWidth and outHeight. setHasAlpha lets the
        // area outside the rounded shape, which is never drawn, show as transparent.
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Source and output have the same size, so the shader maps each source pixel to the same
        // spot. Only the margin band and the corners are left out: a 200x100 source with margin 10
        // fills RectF(10, 10, 190, 90).
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
        return bitmap;
    }

    /**
     * Radius, margin and corner type make the cache key, so images rounded differently are cached
     * apart.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(toString().getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        // Equal settings give equal strings, so equals and hashCode agree.
        return o instanceof GlideRoundTransformation && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "GlideRoundTransformation(radius=" + radius + ", margin=" + margin + ", cornerType=" + cornerType + ")";
    }
}
