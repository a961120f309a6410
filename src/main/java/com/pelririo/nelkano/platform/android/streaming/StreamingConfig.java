/*
 * Holds the video and audio settings for a stream. createSession in the HTTP client sends every
 * field except stopOnBackground.
 */
package com.pelririo.nelkano.platform.android.streaming;

public final class StreamingConfig {
    public final int width;
    public final int height;
    public final int fps;
    public final int videoBitrateKbps;
    public final int audioSampleRateHz;
    public final int audioChannelCount;
    public final boolean stopOnBackground;

    public StreamingConfig(
            int width,
            int height,
            int fps,
            int videoBitrateKbps,
            int audioSampleRateHz,
            int audioChannelCount,
            boolean stopOnBackground) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.videoBitrateKbps = videoBitrateKbps;
        this.audioSampleRateHz = audioSampleRateHz;
        this.audioChannelCount = audioChannelCount;
        this.stopOnBackground = stopOnBackground;
    }

    /**
     * The defaults are 854x480 at 30 fps, 1800 kbps video, 48 kHz audio with 2 channels, and
     * stopOnBackground set to true.
     */
    public static StreamingConfig defaultConfig() {
        return new StreamingConfig(854, 480, 30, 1800, 48_000, 2, true);
    }
}
