/*
 * Runs an RPG Maker XP project through a Ruby script runtime as a playable scene. Construction
 * configures the runtime, loads the project, then boots it fresh or from a checkpoint stream. If
 * any of these steps fails, the runtime is closed. Host input is buffered in Java sets (held
 * buttons, newly pressed buttons and symbolic keys) plus committed text, and each tickFrame hands
 * all of it to the runtime as one snapshot before clearing the per-frame parts. Frame accessors
 * ask the runtime for a fresh snapshot on every call. Audio, movie, trace, launch and network
 * queues are drained as immutable copies, and state save and restore go to the runtime.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.archive.RgssArchiveSummary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class RgssXpPlayableScene implements AutoCloseable {
    /**
     * Host-side start code; while its source is held, setRgssInputPressed also keeps INPUT_B
     * pressed.
     */
    public static final int INPUT_START = 100;

    /**
     * Direction codes follow the numeric-keypad layout used by RGSS input: 2 down, 4 left, 6
     * right, 8 up.
     */
    public static final int DIRECTION_DOWN = 2;
    public static final int DIRECTION_LEFT = 4;
    public static final int DIRECTION_RIGHT = 6;
    public static final int DIRECTION_UP = 8;

    /**
     * Button codes are forwarded unchanged in the input snapshot; INPUT_B is the only one that
     * START can also hold down.
     */
    public static final int INPUT_B = 12;
    public static final int INPUT_C = 13;
    public static final int INPUT_A = 11;
    public static final int INPUT_X = 14;
    public static final int INPUT_Y = 15;
    public static final int INPUT_Z = 16;
    public static final int INPUT_L = 17;
    public static final int INPUT_R = 18;
    public static final int INPUT_ALT = 23;

    /**
     * Absolute, normalized project root, fixed at construction.
     */
    private final Path root;
    private final RgssScriptRuntime runtime;
    /**
     * Buttons the runtime sees as held; insertion order carries through to snapshots and debug
     * output.
     */
    private final Set<Integer> pressed = new LinkedHashSet<>();
    /**
     * Raw host state per code, kept apart from pressed so that B stays held while either B or
     * START is down and releasing one does not drop it.
     */
    private final Set<Integer> inputSources = new LinkedHashSet<>();
    /**
     * Codes that went from released to held since the last tickFrame.
     */
    private final Set<Integer> triggered = new LinkedHashSet<>();
    /**
     * Symbolic key names stored trimmed and upper-cased, so " esc " and "ESC" are the same entry.
     */
    private final Set<String> extendedPressed = new LinkedHashSet<>();
    /**
     * Committed text accumulated across appendTextInput calls until the next tickFrame consumes
     * it.
     */
    private final StringBuilder pendingText = new StringBuilder();

    public RgssXpPlayableScene(Path root) throws IOException {
        this(root, null, RgssScriptRuntimeFactory.create());
    }

    public RgssXpPlayableScene(Path root, RgssScriptRuntime runtime) throws IOException {
        this(root, null, runtime);
    }

    public RgssXpPlayableScene(Path root, Path cacheRoot) throws IOException {
        this(root, cacheRoot, RgssScriptRuntimeFactory.create());
    }

    RgssXpPlayableScene(Path root, Path cacheRoot, List<Path> readOverlays) throws IOException {
        this(root, cacheRoot, RgssScriptRuntimeFactory.create(), null,
                RgssStateRestoreObserver.NONE, readOverlays);
    }

    /**
     * A null checkpoint boots from scratch; a null observer is replaced by NONE.
     */
    public RgssXpPlayableScene(
            Path root, Path cacheRoot, InputStream checkpoint, RgssStateRestoreObserver observer)
            throws IOException {
        this(root, cacheRoot, RgssScriptRuntimeFactory.create(), checkpoint,
                observer == null ? RgssStateRestoreObserver.NONE : observer);
    }

    RgssXpPlayableScene(
            Path root, Path cacheRoot, InputStream checkpoint, RgssStateRestoreObserver observer,
            List<Path> readOverlays) throws IOException {
        this(root, cacheRoot, RgssScriptRuntimeFactory.create(), checkpoint,
                observer == null ? RgssStateRestoreObserver.NONE : observer, readOverlays);
    }

    RgssXpPlayableScene(Path root, Path cacheRoot, RgssScriptRuntime runtime)
            throws IOException {
        this(root, cacheRoot, runtime, null, RgssStateRestoreObserver.NONE);
    }

    RgssXpPlayableScene(
            Path root, Path cacheRoot, RgssScriptRuntime runtime, InputStream checkpoint,
            RgssStateRestoreObserver observer) throws IOException {
        this(root, cacheRoot, runtime, checkpoint, observer, List.of());
    }

    RgssXpPlayableScene(
            Path root, Path cacheRoot, InputStream checkpoint, RgssStateRestoreObserver observer,
            List<Path> readOverlays, String sessionInstanceId) throws IOException {
        this(root, cacheRoot, RgssScriptRuntimeFactory.create(), checkpoint, observer,
                readOverlays, sessionInstanceId);
    }

    RgssXpPlayableScene(
            Path root, Path cacheRoot, InputStream checkpoint, RgssStateRestoreObserver observer,
            List<Path> readOverlays, String sessionInstanceId, boolean stateCompatible)
            throws IOException {
        this(root, cacheRoot, checkpoint, observer, readOverlays, sessionInstanceId,
                stateCompatible, null);
    }

    RgssXpPlayableScene(
            Path root, Path cacheRoot, InputStream checkpoint, RgssStateRestoreObserver observer,
            List<Path> readOverlays, String sessionInstanceId, boolean stateCompatible,
            RgssArchiveSummary archive) throws IOException {
        this(root, cacheRoot, checkpoint, observer, readOverlays, sessionInstanceId,
                stateCompatible, archive, List.of());
    }

    /**
     * Builds and configures the runtime first, so state tracking, RTP roots and any prepared
     * archive are set before the project is loaded.
     */
    RgssXpPlayableScene(
            Path root, Path cacheRoot, InputStream checkpoint, RgssStateRestoreObserver observer,
            List<Path> readOverlays, String sessionInstanceId, boolean stateCompatible,
            RgssArchiveSummary archive, List<Path> rtpRoots) throws IOException {
        this(root, cacheRoot, configuredRuntime(
                stateCompatible, archive, rtpRoots), checkpoint,
                observer, readOverlays, sessionInstanceId);
    }

    /**
     * Creates a runtime and applies options in order: state tracking, then RTP roots, then the
     * prepared archive. The archive is used only when state tracking is off, the archive is
     * non-null and its status is exactly "ok".
     */
    private static RgssScriptRuntime configuredRuntime(
            boolean stateCompatible, RgssArchiveSummary archive, List<Path> rtpRoots)
            throws IOException {
        var runtime = RgssScriptRuntimeFactory.create();
        try {
            runtime.configureStateTracking(stateCompatible);
            runtime.configureRtpRoots(rtpRoots);
            if (!stateCompatible && archive != null && "ok".equals(archive.status())) {
                runtime.configurePreparedArchive(archive);
            }
            return runtime;
        } catch (Throwable failure) {
            try { runtime.close(); } catch (Throwable close) {
                if (close != failure) failure.addSuppressed(close);
            }
            throw failure;
        }
    }

    private RgssXpPlayableScene(
            Path root, Path cacheRoot, RgssScriptRuntime runtime, InputStream checkpoint,
            RgssStateRestoreObserver observer, List<Path> readOverlays) throws IOException {
        this(root, cacheRoot, runtime, checkpoint, observer, readOverlays, null);
    }

    private RgssXpPlayableScene(
            Path root, Path cacheRoot, RgssScriptRuntime runtime, InputStream checkpoint,
            RgssStateRestoreObserver observer, List<Path> readOverlays, String sessionInstanceId)
            throws IOException {
        // These checks run before the try block, so a runtime passed in here is not closed when
        // they fail.
        if (root == null) throw new IOException("RPG Maker project root is required");
        if (runtime == null) throw new IOException("Ruby runtime unavailable");
        this.root = root.toAbsolutePath().normalize();
        this.runtime = runtime;
        try {
            // Cache root, overlays and session extension are configured before loadProject, and
            // the project is loaded before either boot path.
            runtime.configureCacheRoot(cacheRoot);
            // A null overlay list becomes empty, and any other list is copied so that later
            // changes by the caller do not reach the runtime.
            runtime.configureProjectReadOverlays(
                    readOverlays == null ? Collections.emptyList() : List.copyOf(readOverlays));
            runtime.configureSessionExtension(sessionInstanceId);
            runtime.loadProject(this.root);
            if (checkpoint == null) runtime.boot();
            else runtime.bootFromState(checkpoint, observer);
            // Confirms that boot produced a frame; a runtime without one makes construction fail
            // and closes it.
            requireSnapshot();
        } catch (Throwable failure) {
            try { runtime.close(); } catch (Throwable close) {
                if (close != failure) failure.addSuppressed(close);
            }
            throw failure;
        }
    }

    public Path root() {
        return root;
    }

    /**
     * Each frame accessor queries the runtime again, so two calls can see different frames.
     */
    public int viewportWidth() {
        return frame().viewportWidth();
    }

    public int viewportHeight() {
        return frame().viewportHeight();
    }

    public int[] frameArgb() {
        return frame().argbPixels();
    }

    public int graphicsFrameCount() {
        return frame().graphicsFrameCount();
    }

    public long frameRevision() {
        return frame().frameRevision();
    }

    public String debugRuntimeState() {
        return runtime.debugRuntimeState();
    }

    public RgssPerformanceSnapshot performanceSnapshot() {
        return runtime.performanceSnapshot();
    }

    public Path resolveAudioAsset(String filename) throws IOException {
        return runtime.resolveAudioAsset(filename);
    }

    /**
     * Example: START pressed gives sources {100}, so 100 and then 12 (B) become pressed and
     * triggered. Releasing START removes both unless B's own source is still held. Pressing B
     * while START is down adds no new trigger, because B is already pressed.
     */
    public void setRgssInputPressed(int rgssButton, boolean pressed) {
        // Zero and negative codes are ignored.
        if (rgssButton <= 0) return;
        if (pressed) inputSources.add(rgssButton);
        else inputSources.remove(rgssButton);
        setInputPressed(rgssButton, inputSources.contains(rgssButton)
                || (rgssButton == INPUT_B && inputSources.contains(INPUT_START)));
        if (rgssButton == INPUT_START) {
            setInputPressed(INPUT_B, inputSources.contains(INPUT_B) || inputSources.contains(INPUT_START));
        }
    }

    /**
     * A trigger is recorded only on the released-to-held transition, so repeated press calls
     * within a frame trigger once.
     */
    private void setInputPressed(int rgssButton, boolean pressed) {
        if (pressed) {
            if (this.pressed.add(rgssButton)) triggered.add(rgssButton);
        } else {
            this.pressed.remove(rgssButton);
        }
    }

    /** Stages committed text for the Ruby frame led by the next {@link #tickFrame()}. */
    public void appendTextInput(String text) {
        // Null or empty text is ignored.
        if (text != null && !text.isEmpty()) pendingText.append(text);
    }

    /** Stores non-RGSS symbolic keys. */
    public void setExtendedInputPressed(String key, boolean pressed) {
        if (key == null || key.isBlank()) return;
        String normalized = key.trim().toUpperCase(Locale.ROOT);
        if (pressed) extendedPressed.add(normalized); else extendedPressed.remove(normalized);
    }

    public boolean textInputActive() { return runtime.textInputActive(); }

    /** Advances the Ruby runtime by one frame with the staged input. */
    public boolean tickFrame() throws IOException {
        // Normally the live pressed set is passed as is. If a button was pressed and released
        // before this tick (for example pressed {} with triggered {11}), a union copy is sent so
        // that button still counts as held for this one frame.
        Set<Integer> pressedSnapshot = pressed;
        if (!pressedSnapshot.containsAll(triggered)) {
            pressedSnapshot = new LinkedHashSet<>(pressed);
            pressedSnapshot.addAll(triggered);
        }
        String text = pendingText.length() == 0 ? "" : pendingText.toString();
        runtime.resumeFrame(new RgssInputSnapshot(
                pressedSnapshot, triggered, extendedPressed, text));
        // Triggers and text are cleared only after resumeFrame returns, so if it throws they are
        // offered again on the next tick.
        triggered.clear();
        pendingText.setLength(0);
        requireSnapshot();
        // Returns true on every call that does not throw.
        return true;
    }

    /**
     * Drops all buffered input without touching the runtime.
     */
    public void clearInput() {
        pressed.clear();
        inputSources.clear();
        triggered.clear();
        extendedPressed.clear();
        pendingText.setLength(0);
    }

    /**
     * Returns an immutable copy of what the runtime drained.
     */
    public List<RgssAudioCommand> drainAudioCommands() {
        return List.copyOf(runtime.drainAudio());
    }

    public List<RgssMovieCommand> drainMovieCommands() {
        return List.copyOf(runtime.drainMovies());
    }

    public void completeMovie(long movieId, boolean completed) throws IOException {
        runtime.completeMovie(movieId, completed);
    }

    public List<String> drainScriptTrace() {
        return List.copyOf(runtime.drainTrace());
    }

    public List<String> drainLaunchRequests() { return List.copyOf(runtime.drainLaunchRequests()); }

    public void configureExternalNetwork(boolean enabled, boolean tls, String identity, String token, String route) throws IOException {
        runtime.configureExternalNetwork(enabled, tls, identity, token, route);
    }

    public void pushExternalMessage(String message) throws IOException { runtime.pushExternalMessage(message); }

    public List<String> drainExternalMessages() { return List.copyOf(runtime.drainExternalMessages()); }

    public RgssStateCapability stateCapability() {
        return runtime.stateCapability();
    }

    public RgssRuntimeStateCapture captureState() throws IOException {
        return runtime.captureRuntimeState();
    }

    /**
     * The capture is closed by try-with-resources after writing, including when writing fails.
     */
    public void saveState(OutputStream output) throws IOException {
        if (output == null) throw new IOException("RGSS state output is required");
        try (var capture = captureState()) { capture.writeTo(output); }
    }

    /**
     * Byte-array form asks the runtime for the serialized state directly, without the capture
     * object.
     */
    public byte[] saveState() throws IOException {
        return runtime.saveRuntimeState();
    }

    /**
     * Input buffers are cleared only after a successful restore, so buttons held before loading do
     * not carry into the restored scene. A restore that throws leaves them as they were.
     */
    public void loadState(InputStream input, RgssStateRestoreObserver observer) throws IOException {
        runtime.restoreRuntimeState(input, observer == null ? RgssStateRestoreObserver.NONE : observer);
        pressed.clear();
        inputSources.clear();
        triggered.clear();
        extendedPressed.clear();
        pendingText.setLength(0);
        requireSnapshot();
    }

    /**
     * This overload leaves buffered input in place and does not check for a frame afterwards.
     */
    public void loadState(byte[] state) throws IOException {
        runtime.restoreRuntimeState(state);
    }

    /** Evaluates Ruby code in the active runtime. */
    public String evaluate(String script) throws IOException {
        return runtime.evaluate(script);
    }

    /**
     * Buffered input is left in place across the restart.
     */
    public void resetToStart() throws IOException {
        runtime.restart();
    }

    /**
     * Always throws, whatever the arguments.
     */
    public void loadMap(int mapId, boolean resetInput) throws IOException {
        throw new IOException("Map changes are controlled by the Ruby runtime");
    }

    /**
     * True only when the runtime diagnostics contain all three markers together: Scene_Map, no
     * running interpreter and no open message.
     */
    public boolean debugMapInputFreeForProbe() {
        String trace = runtime.diagnostics();
        return trace.contains("scene=\"Scene_Map\"")
                && trace.contains("interpreter=false")
                && trace.contains("message=false");
    }

    /**
     * Joins the current frame count, the held button set and the raw diagnostics into one line.
     */
    public String debugMapInputStateForProbe() {
        return "ruby-runtime frame=" + graphicsFrameCount()
                + " pressed=" + pressed
                + " " + runtime.diagnostics();
    }

    @Override
    public void close() {
        runtime.close();
    }

    private RgssFrameSnapshot frame() {
        return requireSnapshot();
    }

    /**
     * Every frame read goes through this check and throws IllegalStateException instead of
     * returning null.
     */
    private RgssFrameSnapshot requireSnapshot() {
        RgssFrameSnapshot frame = runtime.frameSnapshot();
        if (frame == null) throw new IllegalStateException("Ruby runtime returned no frame snapshot");
        return frame;
    }

}
