// Replacement for LargeImageView's image source (com.shizhefei.view.largeimage.factory.BitmapDecoderFactory):
// decodes the image, reduced by the options' sample size.
package com.shizhefei.view.largeimage.factory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public interface BitmapDecoderFactory {
    /** With inJustDecodeBounds set, only fills the options' size and returns null. */
    Bitmap decode(BitmapFactory.Options options) throws IOException;
}
