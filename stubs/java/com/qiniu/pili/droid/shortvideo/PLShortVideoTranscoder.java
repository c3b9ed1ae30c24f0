// Stand-in for the Qiniu transcoder (com.qiniu.pili.droid.shortvideo.PLShortVideoTranscoder). No video
// codec here: transcode() writes the source unchanged to the output path on a worker thread and
// reports progress and the output path. Errors: 14 when source and output are the same file, 13 when
// the source is missing, -1 when the copy fails.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PLShortVideoTranscoder {
    private final String mSrc;
    private final String mDest;

    public PLShortVideoTranscoder(Context context, String srcFilePath, String destFilePath) {
        mSrc = srcFilePath;
        mDest = destFilePath;
    }

    public boolean transcode(int width, int height, int bitrate, boolean reverse, final PLVideoSaveListener listener) {
        final File src = new File(mSrc);
        final File dest = new File(mDest);
        if (src.getAbsolutePath().equals(dest.getAbsolutePath())) {
            listener.onSaveVideoFailed(14);
            return false;
        }
        if (!src.isFile()) {
            listener.onSaveVideoFailed(13);
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = dest.getParentFile();
                    if (dir != null) {
                        dir.mkdirs();
                    }
                    long total = Math.max(1, src.length());
                    long done = 0;
                    try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            listener.onProgressUpdate((float) done / total);
                        }
                    }
                    listener.onSaveVideoSuccess(dest.getAbsolutePath());
                } catch (IOException e) {
                    listener.onSaveVideoFailed(-1);
                }
            }
        }, "transcoder").start();
        return true;
    }
}
