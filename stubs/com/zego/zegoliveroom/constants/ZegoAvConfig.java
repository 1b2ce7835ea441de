// Stand-in for the ZEGO LiveRoom SDK (native libzegoliveroom.so, not available here): the video
// configuration, a plain bean. The stand-in encodes nothing; ZegoLiveRoom only reports the encode
// size as the size of the streams it plays.
package com.zego.zegoliveroom.constants;

public class ZegoAvConfig {

    /** Preset levels for the constructor. */
    public static final class Level {
        public static final int VeryLow = 0;
        public static final int Low = 1;
        public static final int Generic = 2;
        public static final int High = 3;
        public static final int VeryHigh = 4;
        public static final int SuperHigh = 5;

        private Level() {
        }
    }

    /** Width and height of each level, index = level (landscape, width >= height). */
    private static final int[][] RESOLUTIONS = {
            {320, 240}, {352, 288}, {640, 360}, {960, 540}, {1280, 720}, {1920, 1080}
    };

    private int mVideoEncodeResolutionWidth;
    private int mVideoEncodeResolutionHeight;
    private int mVideoCaptureResolutionWidth;
    private int mVideoCaptureResolutionHeight;

    /**
     * @param level one of {@link Level}; values outside the range take the nearest level
     */
    public ZegoAvConfig(int level) {
        // Only the two resolutions follow the level here, while the SDK's level also sets a frame
        // rate and a bitrate, which this class has no fields for.
        int index = Math.max(Level.VeryLow, Math.min(Level.SuperHigh, level));
        setVideoEncodeResolution(RESOLUTIONS[index][0], RESOLUTIONS[index][1]);
        setVideoCaptureResolution(RESOLUTIONS[index][0], RESOLUTIONS[index][1]);
    }

    public void setVideoEncodeResolution(int width, int height) {
        mVideoEncodeResolutionWidth = width;
        mVideoEncodeResolutionHeight = height;
    }

    public void setVideoCaptureResolution(int width, int height) {
        mVideoCaptureResolutionWidth = width;
        mVideoCaptureResolutionHeight = height;
    }

    public int getVideoEncodeResolutionWidth() {
        return mVideoEncodeResolutionWidth;
    }

    public int getVideoEncodeResolutionHeight() {
        return mVideoEncodeResolutionHeight;
    }

    public int getVideoCaptureResolutionWidth() {
        return mVideoCaptureResolutionWidth;
    }

    public int getVideoCaptureResolutionHeight() {
        return mVideoCaptureResolutionHeight;
    }
}
