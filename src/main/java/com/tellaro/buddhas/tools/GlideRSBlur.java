package com.tellaro.buddhas.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Gaussian blur through RenderScript's intrinsic, in place on the given bitmap. The intrinsic
 * takes radii from 1 to 25, so other radii are clamped. Throws where RenderScript is missing;
 * GlideBlurTransformation then falls back to GlideFastBlur.
 */
public class GlideRSBlur {

    public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
        RenderScript rs = null;
        Allocation input = null;
        Allocation output = null;
        ScriptIntrinsicBlur blur = null;
        try {
            rs = RenderScript.create(context);
            input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT);
            output = Allocation.createTyped(rs, input.getType());
            blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            blur.setInput(input);
            blur.setRadius(Math.max(1, Math.min(25, radius)));
            blur.forEach(output);
            output.copyTo(bitmap);
        } finally {
            if (rs != null) rs.destroy();
            if (input != null) input.destroy();
            if (output != null) output.destroy();
            if (blur != null) blur.destroy();
        }
        return bitmap;
    }
}
