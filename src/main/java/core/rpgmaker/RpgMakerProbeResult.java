/*
 * Carries one probe outcome and does not change after construction. Version and gameRoot are null
 * when nothing was detected. gameRoot holds an absolute path for folders and a lowercase entry
 * prefix for zips.
 */
package core.rpgmaker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RpgMakerProbeResult {
    private final Path source;
    private final RpgMakerProbeVerdict verdict;
    private final RpgMakerVersion version;
    private final String gameRoot;
    private final List<String> details;

    public RpgMakerProbeResult(Path source, RpgMakerProbeVerdict verdict, RpgMakerVersion version, String gameRoot, List<String> details) {
        this.source = source;
        this.verdict = verdict;
        this.version = version;
        this.gameRoot = gameRoot;
        // The list is copied and wrapped, so later changes to the caller's list do not show and
        // callers cannot change details.
        this.details = Collections.unmodifiableList(new ArrayList<>(details));
    }

    public Path source() {
        return source;
    }

    public RpgMakerProbeVerdict verdict() {
        return verdict;
    }

    public RpgMakerVersion version() {
        return version;
    }

    public String gameRoot() {
        return gameRoot;
    }

    public List<String> details() {
        return details;
    }

    /**
     * Only OK counts, even when details carry warnings such as an encrypted RGSS archive.
     */
    public boolean ok() {
        return verdict == RpgMakerProbeVerdict.OK;
    }
}
