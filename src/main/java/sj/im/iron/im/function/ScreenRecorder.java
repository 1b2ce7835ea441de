/*
 * Runs a screen capture on its own thread: run() sets up a surface-input H.264 encoder, an MP4
 * muxer and a virtual display drawing into the encoder's surface, then drains encoded frames into
 * the muxer until quit() sets the shared flag, and release() tears everything down however run
 * ended. The muxer's track is added and the muxer started only when the encoder first reports its
 * output format; samples before that are dropped. mix() runs on the caller's thread after quit(),
 * joining this thread before it reads the finished file.
 */
package sj.im.iron.im.function;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 录屏: records the screen through a VirtualDisplay into an H.264 encoder and writes the video
 * track into an MP4 (dstPath) until quit() is called. mix() then muxes a separately recorded AAC
 * track into that video.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorder extends Thread {
    private static final String TAG = "ScreenRecorder";

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    /**
     * Seconds between key frames.
     */
    private static final int IFRAME_INTERVAL = 10;
    /**
     * Wait per dequeue, 10000 µs = 10 ms; it also paces the loop while no frame is ready.
     */
    private static final int TIMEOUT_US = 10000;

    private final int mWidth;
    private final int mHeight;
    private final int mBitRate;
    private final int mDpi;
    private final String mDstPath;
    private MediaProjection mMediaProjection;

    private MediaCodec mEncoder;
    private Surface mSurface;
    private MediaMuxer mMuxer;
    /**
     * writeSampleData before the muxer starts would throw, so samples are skipped until this is
     * set.
     */
    private boolean mMuxerStarted = false;
    private int mVideoTrackIndex = -1;
    private VirtualDisplay mVirtualDisplay;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Written by quit() from another thread and read by the record loop, hence atomic.
     */
    private final AtomicBoolean mQuit = new AtomicBoolean(false);

    public ScreenRecorder(int width, int height, int bitrate, int dpi, MediaProjection mp, String dstPath) {
        super(TAG);
        mWidth = width;
        mHeight = height;
        mBitRate = bitrate;
        mDpi = dpi;
        mMediaProjection = mp;
        mDstPath = dstPath;
    }

    /**
     * Stops the recording; the thread finishes the file and releases everything.
     */
    public final void quit() {
        mQuit.set(true);
    }

    @Override
    public void run() {
        // Media classes may throw unchecked exceptions or errors on devices (and hosts) without the
        // codec; the recording then ends without taking the app down.
        try {
            prepareEncoder();
            mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The display renders straight into the encoder's input surface, so frames reach the
            // encoder without passing through this code.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG + "-display", mWidth, mHeight, mDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mSurface, null, null);
            Log.d(TAG, "created virtual display: " + mVirtualDisplay);
            recordVirtualDisplay();
        } catch (Throwable t) {
            Log.e(TAG, "screen record failed", t);
        } finally {
            // Runs on every exit, including when setup failed midway; each step in release checks
            // for null.
            release();
        }
    }

    private void prepareEncoder() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // COLOR_FormatSurface makes the encoder take its input from a Surface, which
        // createInputSurface needs.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface must come after configure and before start.
        mSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    private void recordVirtualDisplay() {
        // Each pass waits up to TIMEOUT_US; an end of stream seen before quit ends the recording
        // early.
        while (!mQuit.get()) {
            if (drainOnce()) {
                return;
            }
        }
        // Ask the encoder for its last frames, then drain until it reports the end of the stream
        // (at most about one second).
        try {
            mEncoder.signalEndOfInputStream();
        } catch (IllegalStateException e) {
            Log.w(TAG, "signalEndOfInputStream: " + e);
            return;
        }
        // 100 passes of at most 10 ms each bound the wait when no more output arrives.
        for (int i = 0; i < 100; i++) {
            if (drainOnce()) {
                return;
            }
        }
    }

    /**
     * Handles one encoder output; returns true at the end of the stream.
     */
    private boolean drainOnce() {
        // Other negative results, such as try-again-later after the timeout, fall through and
        // return false.
        int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            resetOutputFormat();
        } else if (index >= 0) {
            encodeToVideoTrack(index);
            // The buffer goes back to the codec after its sample is written, as its contents are
            // valid only until then.
            mEncoder.releaseOutputBuffer(index, false);
            return (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
        return false;
    }

    private void encodeToVideoTrack(int index) {
        ByteBuffer encodedData = mEncoder.getOutputBuffer(index);
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // The codec config went into the track format at INFO_OUTPUT_FORMAT_CHANGED.
            mBufferInfo.size = 0;
        }
        // Samples that arrive before the muxer starts are dropped.
        if (mBufferInfo.size == 0 || encodedData == null || !mMuxerStarted) {
            return;
        }
        // Bounds the sample to offset..offset+size; with offset 0 and size 4096 exactly 4096 bytes
        // are written.
        encodedData.position(mBufferInfo.offset);
        encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
        mMuxer.writeSampleData(mVideoTrackIndex, encodedData, mBufferInfo);
    }

    private void resetOutputFormat() {
        if (mMuxerStarted) {
            // The muxer accepts tracks only before start, so a second format change ends the
            // recording through run's catch.
            throw new IllegalStateException("output format already changed!");
        }
        MediaFormat newFormat = mEncoder.getOutputFormat();
        mVideoTrackIndex = mMuxer.addTrack(newFormat);
        mMuxer.start();
        mMuxerStarted = true;
    }

    private void release() {
        if (mEncoder != null) {
            try {
                // stop throws if the encoder never started; release must still follow.
                mEncoder.stop();
            } catch (Throwable ignored) {
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            // Stopping the projection ends the capture grant, so a new recording needs a new
            // MediaProjection.
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        if (mMuxer != null) {
            try {
                // A muxer that never started has no track and its stop would throw, so it is only
                // released.
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
            } catch (Throwable t) {
                Log.w(TAG, "muxer stop: " + t);
            }
            mMuxer.release();
            mMuxer = null;
        }
        mMuxerStarted = false;
    }

    /**
     * 合成音视频: writes the video track of mp4Path and the audio track of aacPath (cut at the
     * video's length) into a new MP4 beside the video and returns its path. The recording must
     * have been quit(); this waits up to 5 s for the file to be finished. If the two cannot be
     * muxed, the video alone (mp4Path) is returned.
     */
    public String mix(String aacPath, String mp4Path) {
        try {
            // Waits for run to finish and close the MP4, but goes on after 5000 ms regardless; an
            // interrupt is set again for the caller instead of being swallowed.
            join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // For example /x/rec.mp4 becomes /x/rec-mix.mp4, and /x/rec becomes /x/rec-mix.mp4.
        String outPath = mp4Path.endsWith(".mp4")
                ? mp4Path.substring(0, mp4Path.length() - 4) + "-mix.mp4" : mp4Path + "-mix.mp4";
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            videoExtractor.setDataSource(mp4Path);
            int videoTrack = selectTrack(videoExtractor, "video/");
            audioExtractor.setDataSource(aacPath);
            int audioTrack = selectTrack(audioExtractor, "audio/");
            // Either file lacking its track leaves the plain video as the result; no output file
            // exists yet.
            if (videoTrack < 0 || audioTrack < 0) {
                Log.w(TAG, "mix: missing track, video " + videoTrack + ", audio " + audioTrack);
                return mp4Path;
            }
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrack);
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrack);

            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int outVideo = muxer.addTrack(videoFormat);
            int outAudio = muxer.addTrack(audioFormat);
            muxer.start();
            started = true;

            // One 1 MiB buffer is reused for both tracks, so every sample must fit in it.
            ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
            // The video is copied whole first; its last sample time then cuts the audio, so audio
            // after the final video frame is left out.
            long videoEnd = copyTrack(videoExtractor, muxer, outVideo, buffer, Long.MAX_VALUE);
            copyTrack(audioExtractor, muxer, outAudio, buffer, videoEnd);

            muxer.stop();
            started = false;
            return outPath;
        } catch (Throwable t) {
            // Any failure deletes the partial output and falls back to the video; finally still
            // releases the extractors and muxer.
            Log.e(TAG, "mix failed", t);
            new File(outPath).delete();
            return mp4Path;
        } finally {
            videoExtractor.release();
            audioExtractor.release();
            if (muxer != null) {
                try {
                    // started is still true only when an exception came between start and stop.
                    if (started) {
                        muxer.stop();
                    }
                } catch (Throwable ignored) {
                }
                muxer.release();
            }
        }
    }

    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        // Selects only the first matching track; the extractor then yields samples of that track
        // alone.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the selected track's samples up to endUs; returns the time of the last sample
     * written.
     */
    private static long copyTrack(MediaExtractor extractor, MediaMuxer muxer, int track, ByteBuffer buffer, long endUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Stays 0 when no sample is written, which would limit a following audio copy to samples
        // at time 0.
        long last = 0;
        while (true) {
            int size = extractor.readSampleData(buffer, 0);
            long time = extractor.getSampleTime();
            // Ends at the stream's end (negative size or time) or at the first sample past endUs;
            // with endUs 5000000 a sample at 5000001 µs is not written.
            if (size < 0 || time < 0 || time > endUs) {
                break;
            }
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = time;
            info.flags = extractor.getSampleFlags();
            muxer.writeSampleData(track, buffer, info);
            last = time;
            // Moves to the next sample; readSampleData at the loop's top refills the buffer from
            // position 0.
            extractor.advance();
        }
        return last;
    }
}
