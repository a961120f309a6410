/*
 * Per-engine loader that prepares a detected game folder into game info.
 */
package core.rpgmaker;

import java.io.IOException;
import java.nio.file.Path;

public interface RpgMakerBackend {
    String id();

    RpgMakerGameInfo prepare(Path root, RpgMakerVersion version) throws IOException;
}
