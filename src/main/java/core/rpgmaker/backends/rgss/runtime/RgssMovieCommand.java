/*
 * Validated request to play one movie file: the id must be positive, the path absolute and the
 * volume within 0 to 100, or the constructor throws IllegalArgumentException.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.nio.file.Path;

public final class RgssMovieCommand {
    private final long playbackId;
    private final Path file;
    private final int volume;
    private final boolean cancelable;

    public RgssMovieCommand(long playbackId, Path file, int volume, boolean cancelable) {
        if (playbackId <= 0) throw new IllegalArgumentException("movie playback id must be positive");
        if (file == null || !file.isAbsolute()) throw new IllegalArgumentException("movie file must be absolute");
        if (volume < 0 || volume > 100) {
            throw new IllegalArgumentException("movie volume must be between 0 and 100");
        }
        this.playbackId = playbackId;
        // Normalizing removes redundant . and .. segments, so paths that differ only in those
        // segments are stored the same way.
        this.file = file.normalize();
        this.volume = volume;
        this.cancelable = cancelable;
    }

    public long playbackId() { return playbackId; }
    public Path file() { return file; }
    public int volume() { return volume; }
    public boolean cancelable() { return cancelable; }
}
