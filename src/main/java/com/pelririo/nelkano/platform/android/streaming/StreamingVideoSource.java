/*
 * Thin wrapper that binds a ReusableArgbVideoSource to the configured width, height and fps, then
 * forwards start, frame submission, counters and stop to it.
 */
package com.pelririo.nelkano.platform.android.streaming;

import com.pelririo.nelkano.platform.android.webrtc.ReusableArgbVideoSource;

import org.webrtc.VideoSource;

/** The stream's video input: ARGB frames scaled to the configured size and rate. */
public final class StreamingVideoSource {
    private final ReusableArgbVideoSource source;

    public StreamingVideoSource(VideoSource videoSource, StreamingConfig config) {
        // The config is read once here, so changing it later does not resize a running source.
        this.source = new ReusableArgbVideoSource(videoSource, config.width, config.height, config.fps);
    }

    public void start() { source.start(); }

    /**
     * The result comes straight from the wrapped source, and the frame counters below are read
     * from it too.
     */
    public boolean submitFrame(int[] argbPixels, int width, int height, long timestampNs) {
        return source.submitFrame(argbPixels, width, height, timestampNs);
    }

    public long submittedFrames() { return source.submittedFrames(); }

    public long droppedFrames() { return source.droppedFrames(); }

    public long lastSubmittedTimestampNs() { return source.lastSubmittedTimestampNs(); }

    /**
     * stop closes the wrapped source itself rather than pausing it.
     */
    public void stop() { source.close(); }
}
