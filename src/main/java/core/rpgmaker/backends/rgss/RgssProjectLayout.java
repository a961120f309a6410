/*
 * Resolves the fixed paths of an RGSS project from its root and its RPG Maker version. inspect is
 * the only way to build one; it rejects null input and non-RGSS versions, and it stores the root
 * absolute and normalized, so every derived path is absolute too.
 */
package core.rpgmaker.backends.rgss;

import core.rpgmaker.RpgMakerVersion;
import core.rpgmaker.RpgMakerVersionGroup;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Where an RGSS project keeps its files: the root, its Data folder and the scripts archive named
 * for the version (Scripts.rxdata for XP, .rvdata for VX, .rvdata2 for VX Ace).
 */
public final class RgssProjectLayout {
    private final Path root;
    private final RpgMakerVersion version;

    private RgssProjectLayout(Path root, RpgMakerVersion version) {
        this.root = root;
        this.version = version;
    }

    public static RgssProjectLayout inspect(Path root, RpgMakerVersion version) throws IOException {
        if (root == null || version == null || version.group() != RpgMakerVersionGroup.RGSS)
            throw new IOException("Not an RGSS project layout: " + version);
        return new RgssProjectLayout(root.toAbsolutePath().normalize(), version);
    }

    public Path root() { return root; }
    public RpgMakerVersion version() { return version; }
    public Path dataDirectory() { return root.resolve("Data"); }

    public Path scriptsFile() {
        // Any RGSS version other than VX and VX_ACE falls through to rxdata.
        String extension = switch (version) {
            case VX -> "rvdata";
            case VX_ACE -> "rvdata2";
            default -> "rxdata";
        };
        return dataDirectory().resolve("Scripts." + extension);
    }
}
