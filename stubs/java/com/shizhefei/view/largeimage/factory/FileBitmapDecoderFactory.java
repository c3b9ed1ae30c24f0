// Replacement for LargeImageView's file source (com.shizhefei.view.largeimage.factory.FileBitmapDecoderFactory).
package com.shizhefei.view.largeimage.factory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Decodes whole bitmaps; the library's factory makes a BitmapRegionDecoder.
 */
public class FileBitmapDecoderFactory implements BitmapDecoderFactory {
    private final String mPath;

    public FileBitmapDecoderFactory(File file) {
        mPath = file.getAbsolutePath();
    }

    @Override
    public Bitmap decode(BitmapFactory.Options options) throws IOException {
        if (!new File(mPath).isFile()) {
            throw new FileNotFoundException(mPath);
        }
        return BitmapFactory.decodeFile(mPath, options);
    }
}
