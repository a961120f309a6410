/*
 * Immutable snapshot of one streaming session's video, audio and connection counters, filled by a
 * single constructor call.
 */
package com.pelririo.nelkano.platform.android.streaming;

/** Counters of one streaming session as they were when taken. */
public final class StreamingStats {
    public final int width;
    public final int height;
    public final int fps;
    /**
     * Kilobits per second, unlike the bits-per-second values in SecondScreenVideoProfile.
     */
    public final int videoBitrateKbps;
    public final int audioSampleRateHz;
    public final int audioChannelCount;
    /**
     * The frame, buffer and byte counts are running totals, so rates come from the difference
     * between two snapshots divided by the time between them.
     */
    public final long submittedVideoFrames;
    public final long droppedVideoFrames;
    public final long submittedAudioBuffers;
    public final long submittedAudioBytes;
    /**
     * Nanosecond timestamps of the last video frame and audio buffer submitted; each is read from
     * its own stream.
     */
    public final long lastVideoTimestampNs;
    public final long lastAudioTimestampNs;
    /**
     * In milliseconds, unlike the nanosecond timestamps above.
     */
    public final long audioQueueDelayMs;
    /**
     * A free-form string, so readers compare text rather than enum values.
     */
    public final String connectionState;

    public StreamingStats(int width, int height, int fps, int videoBitrateKbps, int audioSampleRateHz,
            int audioChannelCount, long submittedVideoFrames, long droppedVideoFrames, long submittedAudioBuffers,
            long submittedAudioBytes, long lastVideoTimestampNs, long lastAudioTimestampNs, long audioQueueDelayMs,
            String connectionState) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.videoBitrateKbps = videoBitrateKbps;
        this.audioSampleRateHz = audioSampleRateHz;
        this.audioChannelCount = audioChannelCount;
        this.submittedVideoFrames = submittedVideoFrames;
        this.droppedVideoFrames = droppedVideoFrames;
        this.submittedAudioBuffers = submittedAudioBuffers;
        this.submittedAudioBytes = submittedAudioBytes;
        this.lastVideoTimestampNs = lastVideoTimestampNs;
        this.lastAudioTimestampNs = lastAudioTimestampNs;
        this.audioQueueDelayMs = audioQueueDelayMs;
        this.connectionState = connectionState;
    }
}
