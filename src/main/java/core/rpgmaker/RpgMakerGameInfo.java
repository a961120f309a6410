/*
 * Holds, in final fields, the result of preparing a game: its root, detected version, backend id
 * and an optional launch file.
 */
package core.rpgmaker;

import java.nio.file.Path;

public final class RpgMakerGameInfo {
    private final Path root;
    private final RpgMakerVersion version;
    private final String backendId;
    private final Path launchFile;

    public RpgMakerGameInfo(Path root, RpgMakerVersion version, String backendId, Path launchFile) {
        this.root = root;
        this.version = version;
        this.backendId = backendId;
        this.launchFile = launchFile;
    }

    public Path root() {
        return root;
    }

    public RpgMakerVersion version() {
        return version;
    }

    public String backendId() {
        return backendId;
    }

    public Path launchFile() {
        return launchFile;
    }

    /**
     * The constructor accepts a null launch file, and this reports whether one was given.
     */
    public boolean hasLaunchFile() {
        return launchFile != null;
    }
}
