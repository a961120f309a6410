/*
 * Reads the whole file at the given path into a byte array.
 */
package core.chip8.rom;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class RomLoader {

    public byte[] load(String path) throws IOException {
        return Files.readAllBytes(Path.of(path));
    }
}
