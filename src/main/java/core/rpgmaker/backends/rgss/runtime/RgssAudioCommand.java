/*
 * Immutable value describing one audio action: which channel and operation (Kind), the audio file,
 * and a duration in milliseconds.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;

/** Audio playback command for the RGSS runtime. */
public final class RgssAudioCommand {
    /**
     * SE has only play and stop, while BGM, BGS and ME each also have a fade.
     */
    public enum Kind {
        PLAY_BGM,
        STOP_BGM,
        FADE_BGM,
        PLAY_BGS,
        STOP_BGS,
        FADE_BGS,
        PLAY_ME,
        STOP_ME,
        FADE_ME,
        PLAY_SE,
        STOP_SE
    }

    private final Kind kind;
    private final RgssAudioFileSummary file;
    private final int durationMs;

    public RgssAudioCommand(Kind kind, RgssAudioFileSummary file) {
        // Commands built without a duration carry 0.
        this(kind, file, 0);
    }

    public RgssAudioCommand(Kind kind, RgssAudioFileSummary file, int durationMs) {
        this.kind = kind;
        this.file = file;
        // Negative durations are clamped to 0, so -500 is stored as 0.
        this.durationMs = Math.max(0, durationMs);
    }

    public Kind kind() {
        return kind;
    }

    public RgssAudioFileSummary file() {
        return file;
    }

    public int durationMs() {
        return durationMs;
    }
}
