/*
 * Checks that a folder holds an RPG Maker 2000/2003 database and map tree, then returns game info
 * tagged with this backend's id and no launch file.
 */
package core.rpgmaker.backends.rm2k3;

import core.rpgmaker.RpgMakerBackend;
import core.rpgmaker.RpgMakerGameInfo;
import core.rpgmaker.RpgMakerVersion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Backend for RPG Maker 2000/2003 games. The game starts from its database and map tree, not from
 * a page, so the prepared info carries no launch file.
 */
public final class Rm2k3Runtime implements RpgMakerBackend {
    @Override
    public String id() { return "rpgmaker-2000-2003"; }

    @Override
    public RpgMakerGameInfo prepare(Path gameRoot, RpgMakerVersion version) throws IOException {
        // Normalized to an absolute path so the error message and the returned info name the same
        // folder, however the caller wrote it.
        Path root = gameRoot.toAbsolutePath().normalize();
        // Both files must exist as regular files; a directory with either name also fails.
        if (!Files.isRegularFile(root.resolve("RPG_RT.ldb")) || !Files.isRegularFile(root.resolve("RPG_RT.lmt"))) {
            throw new IOException("RPG Maker 2000/2003 game is missing RPG_RT.ldb or RPG_RT.lmt: " + root);
        }
        return new RpgMakerGameInfo(root, version, id(), null);
    }
}
