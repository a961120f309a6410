package core.rpgmaker.backends.mvmz;

import core.rpgmaker.RpgMakerBackend;
import core.rpgmaker.RpgMakerGameInfo;
import core.rpgmaker.RpgMakerVersion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class MvMzRuntime implements RpgMakerBackend {
    @Override
    public String id() { return "rpgmaker-mv-mz-webview"; }

    @Override
    public RpgMakerGameInfo prepare(Path gameRoot, RpgMakerVersion version) throws IOException {
        Path root = gameRoot.toAbsolutePath().normalize();
        // launchFile returns the www path even when it does not exist, so the isRegularFile check
        // below decides whether any launch file was found.
        Path launch = launchFile(root);
        if (!Files.isRegularFile(launch)) {
            throw new IOException("RPG Maker MV/MZ game is missing index.html or www/index.html: " + root);
        }
        return new RpgMakerGameInfo(root, version, id(), launch);
    }

    private Path launchFile(Path root) {
        // A root-level index.html takes priority over www/index.html.
        Path direct = root.resolve("index.html");
        if (Files.isRegularFile(direct)) {
            return direct;
        }
        return root.resolve("www").resolve("index.html");
    }
}
