/*
 * Holds host timing and counter values for an RGSS run. The shorter constructors set the newer
 * fields to zero. delta turns two cumulative readings into the change between them, while
 * percentile and maximum fields are taken from the newer reading rather than subtracted.
 */
package core.rpgmaker.backends.rgss.runtime;

/** Host-side timings for one RGSS run. */
public final class RgssPerformanceSnapshot {
    public final long frames;
    public final long resumeNanos;
    public final long captureNanos;
    public final long audioNanos;
    public final long framebufferPixels;
    public final long inputNanos;
    /**
     * Percentiles and maxima are not running totals, so delta neither subtracts them nor checks
     * them for decrease.
     */
    public final long resumeP95Nanos;
    public final long captureP95Nanos;
    public final long audioP95Nanos;
    public final long resumeMaxNanos;
    public final long renderSyncNanos;
    public final long jniCopyNanos;
    public final long renderCalls;
    public final long unchangedFrames;
    public final long copiedFramebufferPixels;

    public RgssPerformanceSnapshot(long frames, long resumeNanos, long captureNanos,
                                   long audioNanos, long framebufferPixels) {
        // Input, percentile, maximum, render and copy fields are zero for callers that only supply
        // the first five values.
        this(frames, resumeNanos, captureNanos, audioNanos, framebufferPixels, 0L,
                0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
    }

    public RgssPerformanceSnapshot(long frames,
                                   long resumeNanos,
                                   long captureNanos,
                                   long audioNanos,
                                   long framebufferPixels,
                                   long inputNanos,
                                   long resumeP95Nanos,
                                   long captureP95Nanos,
                                   long audioP95Nanos,
                                   long resumeMaxNanos) {
        // Render sync, JNI copy, render call, unchanged frame and copied pixel fields are zero
        // here.
        this(frames, resumeNanos, captureNanos, audioNanos, framebufferPixels, inputNanos,
                resumeP95Nanos, captureP95Nanos, audioP95Nanos, resumeMaxNanos, 0L, 0L, 0L, 0L, 0L);
    }

    public RgssPerformanceSnapshot(long frames,
                                   long resumeNanos,
                                   long captureNanos,
                                   long audioNanos,
                                   long framebufferPixels,
                                   long inputNanos,
                                   long resumeP95Nanos,
                                   long captureP95Nanos,
                                   long audioP95Nanos,
                                   long resumeMaxNanos,
                                   long renderSyncNanos,
                                   long jniCopyNanos,
                                   long renderCalls,
                                   long unchangedFrames,
                                   long copiedFramebufferPixels) {
        this.frames = frames;
        this.resumeNanos = resumeNanos;
        this.captureNanos = captureNanos;
        this.audioNanos = audioNanos;
        this.framebufferPixels = framebufferPixels;
        this.inputNanos = inputNanos;
        this.resumeP95Nanos = resumeP95Nanos;
        this.captureP95Nanos = captureP95Nanos;
        this.audioP95Nanos = audioP95Nanos;
        this.resumeMaxNanos = resumeMaxNanos;
        this.renderSyncNanos = renderSyncNanos;
        this.jniCopyNanos = jniCopyNanos;
        this.renderCalls = renderCalls;
        this.unchangedFrames = unchangedFrames;
        this.copiedFramebufferPixels = copiedFramebufferPixels;
    }

    /**
     * All-zero baseline; delta against it yields the same totals as the newer reading.
     */
    public static RgssPerformanceSnapshot empty() {
        return new RgssPerformanceSnapshot(0L, 0L, 0L, 0L, 0L);
    }

    public RgssPerformanceSnapshot delta(RgssPerformanceSnapshot previous) {
        // A null previous reading, or any running total that went down (as after a counter reset),
        // means the two readings are not one series. The newer reading is then returned unchanged
        // instead of producing negative values. Example: frames 50 against a previous 120 returns
        // this.
        if (previous == null || frames < previous.frames || resumeNanos < previous.resumeNanos
                || captureNanos < previous.captureNanos || audioNanos < previous.audioNanos
                || framebufferPixels < previous.framebufferPixels
                || inputNanos < previous.inputNanos
                || renderSyncNanos < previous.renderSyncNanos
                || jniCopyNanos < previous.jniCopyNanos
                || renderCalls < previous.renderCalls
                || unchangedFrames < previous.unchangedFrames
                || copiedFramebufferPixels < previous.copiedFramebufferPixels) {
            return this;
        }
        // Example: frames 300 and resumeNanos 9000 against a previous 120 and 4000 give frames 180
        // and resumeNanos 5000.
        return new RgssPerformanceSnapshot(frames - previous.frames,
                resumeNanos - previous.resumeNanos,
                captureNanos - previous.captureNanos,
                audioNanos - previous.audioNanos,
                framebufferPixels - previous.framebufferPixels,
                inputNanos - previous.inputNanos,
                resumeP95Nanos, captureP95Nanos, audioP95Nanos, resumeMaxNanos,
                renderSyncNanos - previous.renderSyncNanos,
                jniCopyNanos - previous.jniCopyNanos,
                renderCalls - previous.renderCalls,
                unchangedFrames - previous.unchangedFrames,
                copiedFramebufferPixels - previous.copiedFramebufferPixels);
    }
}
