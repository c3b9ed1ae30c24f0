// Stand-in for the small-video compressor (com.mabeijianxi.smallvideorecord2.LocalMediaCompress). No
// H.264 encoder here: startCompress() (blocking, called off the UI thread) writes the source video
// unchanged to a new file in the temp folder, takes the thumbnail at the configured second with
// Android's MediaMetadataRetriever, and returns both paths.
package com.mabeijianxi.smallvideorecord2;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig;
import com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalMediaCompress {
    private final LocalMediaConfig mConfig;

    public LocalMediaCompress(LocalMediaConfig config) {
        mConfig = config;
    }

    public OnlyCompressOverBean startCompress() {
        Result result = new Result();
        String src = mConfig.getVideoPath();
        if (StringUtils.isEmpty(src) || !new File(src).isFile()) {
            return result.done(null, null);
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "compress_" + System.currentTimeMillis());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return result.done(null, null);
        }
        File video = new File(dir, new File(src).getName());
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(video)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            return result.done(null, null);
        }
        return result.done(video.getAbsolutePath(), thumbnail(src, new File(dir, "thumbnail.jpg")));
    }

    private String thumbnail(String src, File out) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(src);
            Bitmap frame = retriever.getFrameAtTime(mConfig.getCaptureThumbnailsTime() * 1000000L);
            if (frame == null) {
                return null;
            }
            try (OutputStream os = new FileOutputStream(out)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            return out.getAbsolutePath();
        } catch (RuntimeException | IOException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static class Result extends OnlyCompressOverBean {
        OnlyCompressOverBean done(String videoPath, String picPath) {
            this.videoPath = videoPath;
            this.picPath = picPath;
            return this;
        }
    }
}
