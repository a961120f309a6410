/*
 * Loads and stores a game's raw save bytes, keyed by a game identifier string.
 */
package core.gameboy.shared.save;

import java.io.IOException;

public interface SaveStore {
    byte[] load(String gameId) throws IOException;

    void save(String gameId, byte[] saveData) throws IOException;
}
