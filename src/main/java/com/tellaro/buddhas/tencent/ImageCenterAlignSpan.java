/*
 * Draws an ImageSpan image so that it sits centred on the text line, not on the baseline. The
 * vertical offset is the midpoint between the font's ascent and descent lines around baseline y,
 * minus half the drawable's bottom bound.
 */
package com.tellaro.buddhas.tencent;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 图文混排ImageSpan上下左右居中对齐
 */

public class ImageCenterAlignSpan extends ImageSpan {

    public ImageCenterAlignSpan(Drawable drawable) {
        super(drawable);
    }

    public ImageCenterAlignSpan(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        Drawable drawable = getDrawable();
        // Example: baseline y=100, ascent=-30, descent=8 and a drawable bottom of 40 give
        // (108+70)/2 - 20 = 69 as the top offset.
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        //计算y方向的位移
        int transY = ((y + fontMetricsInt.descent + y + fontMetricsInt.ascent) / 2 - drawable.getBounds().bottom / 2);
        // save and restore keep the translation from leaking into later drawing on the same
        // canvas.
        canvas.save();
        canvas.translate(x, transY);//绘制图片位移一段距离
        drawable.draw(canvas);
        canvas.restore();
    }
}
