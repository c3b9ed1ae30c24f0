// Stand-in for the SVGA parser (com.opensource.svgaplayer.SVGAParser): reads the animation file (a
// stream, or an asset by name) and reports on the main thread onComplete with its contents, or
// onError when it can't be read or is empty. The SVGA format itself is not decoded.
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SVGAParser {

    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public SVGAParser(Context context) {
        mContext = context;
    }

    public void parse(InputStream inputStream, String cacheKey, ParseCompletion callback) {
        byte[] data = null;
        try {
            data = readAll(inputStream);
        } catch (IOException ignored) {
            // reported as an error below
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
        deliver(data, callback);
    }

    public void parse(String assetsName, ParseCompletion callback) {
        byte[] data = null;
        try (InputStream in = mContext.getAssets().open(assetsName)) {
            data = readAll(in);
        } catch (IOException ignored) {
            // reported as an error below
        }
        deliver(data, callback);
    }

    private void deliver(final byte[] data, final ParseCompletion callback) {
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (data == null || data.length == 0) {
                    callback.onError();
                } else {
                    callback.onComplete(new SVGAVideoEntity(data));
                }
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
