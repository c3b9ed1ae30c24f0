// Stand-in for the small-video compressor's config (com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig)
// and its builder (spelt Buidler, as the callers use it).
package com.mabeijianxi.smallvideorecord2.model;

public class LocalMediaConfig {
    final String videoPath;
    final int captureThumbnailsTime;
    /**
     * Never read in this stub, so the rate mode, frame rate and scale change nothing; the real
     * compressor re-encodes the video with them.
     */
    final AutoVBRMode mode;
    final int framerate;
    final float scale;

    private LocalMediaConfig(Buidler b) {
        videoPath = b.videoPath;
        captureThumbnailsTime = b.captureThumbnailsTime;
        mode = b.mode;
        framerate = b.framerate;
        scale = b.scale;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public int getCaptureThumbnailsTime() {
        return captureThumbnailsTime;
    }

    public static class Buidler {
        private String videoPath;
        private int captureThumbnailsTime = 1;
        private AutoVBRMode mode;
        private int framerate;
        private float scale = 1f;

        public Buidler setVideoPath(String videoPath) {
            this.videoPath = videoPath;
            return this;
        }

        public Buidler captureThumbnailsTime(int seconds) {
            this.captureThumbnailsTime = seconds;
            return this;
        }

        public Buidler doH264Compress(AutoVBRMode mode) {
            this.mode = mode;
            return this;
        }

        public Buidler setFramerate(int framerate) {
            this.framerate = framerate;
            return this;
        }

        public Buidler setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public LocalMediaConfig build() {
            return new LocalMediaConfig(this);
        }
    }
}
