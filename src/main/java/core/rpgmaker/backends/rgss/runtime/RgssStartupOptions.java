/*
 * Immutable startup settings; the two presets differ only in state tracking, and withRtpRoots
 * derives a copy that replaces just the RTP root list.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.nio.file.Path;
import java.util.List;

/**
 * Startup limits. DEFAULT tracks state for portable checkpoints; NATIVE_SAVES_ONLY leaves state
 * tracking off, so only the game's own saves are kept.
 */
public final class RgssStartupOptions {
    /**
     * Search depth 4, at most 600 frames, a 30 000 ms timeout and no RTP roots.
     */
    public static final RgssStartupOptions DEFAULT =
            new RgssStartupOptions(4, true, 600, 30_000L, List.of());
    public static final RgssStartupOptions NATIVE_SAVES_ONLY =
            new RgssStartupOptions(4, false, 600, 30_000L, List.of());

    private final int rootSearchDepth;
    private final boolean stateTracking;
    private final int maxFrames;
    private final long timeoutMillis;
    private final List<Path> rtpRoots;

    private RgssStartupOptions(int rootSearchDepth, boolean stateTracking, int maxFrames,
            long timeoutMillis, List<Path> rtpRoots) {
        this.rootSearchDepth = rootSearchDepth;
        this.stateTracking = stateTracking;
        this.maxFrames = maxFrames;
        this.timeoutMillis = timeoutMillis;
        // Copied so later changes to the caller's list do not leak in; List.copyOf throws
        // NullPointerException on a null element, so every root must be non-null.
        this.rtpRoots = List.copyOf(rtpRoots);
    }

    /**
     * Returns a new instance and leaves this one unchanged; a null list means no RTP roots.
     */
    public RgssStartupOptions withRtpRoots(List<Path> roots) {
        return new RgssStartupOptions(rootSearchDepth, stateTracking, maxFrames, timeoutMillis,
                roots == null ? List.of() : roots);
    }

    public int rootSearchDepth() { return rootSearchDepth; }
    public boolean stateTracking() { return stateTracking; }
    public int maxFrames() { return maxFrames; }
    public long timeoutMillis() { return timeoutMillis; }
    public List<Path> rtpRoots() { return rtpRoots; }
}
