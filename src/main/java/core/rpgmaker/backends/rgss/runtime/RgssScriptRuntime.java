/*
 * Declares the Ruby runtime contract for one RGSS project. Abstract methods load, boot, resume and
 * restart the project and report its frame, queued audio, trace lines, diagnostics and last
 * exception. Default methods build convenience forms on those or on other defaults; for example,
 * byte-array save and restore go through captureRuntimeState and the stream restore.
 * stateCapability's reason becomes the message of every default state method's IOException, and
 * close declares no checked exception.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.archive.RgssArchiveSummary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * A Ruby runtime that runs one RGSS project frame by frame. Only the project lifecycle is
 * required; the optional features default to doing nothing, reporting nothing, or failing with
 * an IOException where a result is needed.
 */
public interface RgssScriptRuntime extends AutoCloseable {
    void loadProject(Path root) throws IOException;
    void boot() throws IOException;
    void resumeFrame(RgssInputSnapshot input) throws IOException;
    RgssFrameSnapshot frameSnapshot();
    List<RgssAudioCommand> drainAudio();
    List<String> drainTrace();
    String diagnostics();
    Throwable exception();
    void restart() throws IOException;
    @Override void close();

    /** The captured state written to bytes. */
    default byte[] saveRuntimeState() throws IOException {
        // The capture is closed whether writing succeeds or fails; by default captureRuntimeState
        // throws before anything is written.
        try (RgssRuntimeStateCapture capture = captureRuntimeState()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            capture.writeTo(output);
            return output.toByteArray();
        }
    }

    default void restoreRuntimeState(byte[] state) throws IOException {
        // Delegates to the stream form, so a runtime that overrides only that form supports both.
        restoreRuntimeState(new ByteArrayInputStream(state), RgssStateRestoreObserver.NONE);
    }

    /**
     * The configure methods do nothing by default, so a runtime without a feature still accepts
     * the setting without error.
     */
    default void configureCacheRoot(Path cacheRoot) throws IOException { }
    default void configureStateTracking(boolean enabled) { }
    default void configurePreparedArchive(RgssArchiveSummary summary) { }
    default void configureProjectReadOverlays(List<Path> directories) throws IOException { }
    default void configureSessionExtension(String script) throws IOException { }
    default void configureRtpRoots(List<Path> directories) throws IOException { }

    default void resumeFrame(Set<Integer> pressed, Set<Integer> justPressed, String text)
            throws IOException {
        // Packs the three values into one RgssInputSnapshot for the abstract resumeFrame.
        resumeFrame(new RgssInputSnapshot(pressed, justPressed, text));
    }

    default boolean textInputActive() { return false; }
    default RgssPerformanceSnapshot performanceSnapshot() { return RgssPerformanceSnapshot.empty(); }
    /**
     * Returns null when a runtime does not resolve assets, so callers must handle null.
     */
    default Path resolveAudioAsset(String requestedName) throws IOException { return null; }
    default List<RgssMovieCommand> drainMovies() { return List.of(); }
    default void completeMovie(long movieId, boolean intentional) throws IOException { }
    default List<String> drainLaunchRequests() { return List.of(); }
    /**
     * Falls back to the abstract diagnostics text.
     */
    default String debugRuntimeState() { return diagnostics(); }

    default RgssStateCapability stateCapability() {
        return RgssStateCapability.unsupported("RGSS runtime state capture is unavailable");
    }

    default RgssRuntimeStateCapture captureRuntimeState() throws IOException {
        // A runtime that overrides only stateCapability still throws here, but with its own
        // reason.
        throw new IOException(stateCapability().reason());
    }

    default void restoreRuntimeState(InputStream input, RgssStateRestoreObserver observer)
            throws IOException {
        throw new IOException(stateCapability().reason());
    }

    default void bootFromState(InputStream input, RgssStateRestoreObserver observer)
            throws IOException {
        throw new IOException(stateCapability().reason());
    }

    default String evaluate(String ruby) throws IOException {
        throw new IOException("Ruby evaluation is unavailable");
    }

    /**
     * Accepted and ignored by default, whereas pushExternalMessage fails.
     */
    default void configureExternalNetwork(boolean enabled, boolean authorized, String endpoint,
            String identity, String token) throws IOException { }

    default void pushExternalMessage(String message) throws IOException {
        throw new IOException("RGSS external messages are unavailable");
    }

    default List<String> drainExternalMessages() { return List.of(); }
}
