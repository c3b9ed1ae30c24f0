// Replacement for LargeImageView's stream source (com.shizhefei.view.largeimage.factory.InputStreamBitmapDecoderFactory):
// the stream is read once, so the image can be decoded more than once.
package com.shizhefei.view.largeimage.factory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers the whole stream in memory and closes it; the library's factory hands the stream to
 * BitmapRegionDecoder.
 */
public class InputStreamBitmapDecoderFactory implements BitmapDecoderFactory {
    private final InputStream mInputStream;
    private byte[] mData;

    public InputStreamBitmapDecoderFactory(InputStream inputStream) {
        mInputStream = inputStream;
    }

    @Override
    public Bitmap decode(BitmapFactory.Options options) throws IOException {
        if (mData == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = mInputStream.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            mInputStream.close();
            mData = out.toByteArray();
        }
        return BitmapFactory.decodeByteArray(mData, 0, mData.length, options);
    }
}
