/*
 * Implements the script runtime so that every real operation fails with one message. boot,
 * resumeFrame, state save and restore, and restart throw IOException, and frameSnapshot throws
 * IllegalStateException. Draining, trace, diagnostics and exception report the message instead of
 * failing, and close does nothing. loadProject only rejects a null root, so a caller passes
 * project loading and fails at boot.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

final class UnavailableRgssScriptRuntime implements RgssScriptRuntime {
    private final String message;

    /**
     * A null or blank detail selects the not-installed message; otherwise the trimmed detail
     * follows the failed-to-load prefix.
     */
    UnavailableRgssScriptRuntime(String detail) {
        String text = detail == null ? "" : detail.trim();
        message = text.isEmpty()
                ? "Ruby runtime unavailable: CRuby backend is not installed"
                : "Ruby runtime unavailable: CRuby backend failed to load: " + text;
    }

    @Override
    public void loadProject(Path root) throws IOException {
        if (root == null) throw new IOException("RPG Maker project root is required");
    }

    @Override
    public void boot() throws IOException {
        throw new IOException(message);
    }

    @Override
    public void resumeFrame(RgssInputSnapshot input) throws IOException {
        throw new IOException(message);
    }

    @Override
    public RgssFrameSnapshot frameSnapshot() {
        throw new IllegalStateException(message);
    }

    @Override
    public List<RgssAudioCommand> drainAudio() {
        return Collections.emptyList();
    }

    @Override
    public List<String> drainTrace() {
        return List.of(message);
    }

    @Override
    public String diagnostics() {
        return message;
    }

    @Override
    public Throwable exception() {
        // Returns a new exception carrying the message rather than throwing it.
        return new IllegalStateException(message);
    }

    @Override
    public byte[] saveRuntimeState() throws IOException {
        throw new IOException(message);
    }

    @Override
    public void restoreRuntimeState(byte[] state) throws IOException {
        throw new IOException(message);
    }

    @Override
    public void restart() throws IOException {
        throw new IOException(message);
    }

    @Override
    public void close() {}
}
