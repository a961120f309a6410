/*
 * Finds and checks an 8 KiB disk-system BIOS image. findDefault tries four fixed relative paths in
 * order under a base directory and returns the first regular file whose bytes pass
 * isPlausibleDefault; unreadable files are skipped. isValid checks only the length, while
 * plausibility also rejects images made of a single repeated byte and requires a reset vector of
 * 0xE000 or above. readPlausibleDefault applies the same test to a path the caller chooses.
 */
package core.nes.fds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public final class FdsBios {
    public static final int SIZE = 8 * 1024;

    private static final int BIOS_ADDRESS_START = 0xE000;
    private static final int RESET_VECTOR_OFFSET = SIZE - 4;
    private static final Path[] DEFAULT_RELATIVE_PATHS = {
        Paths.get("bios", "disksys.rom"),
        Paths.get("bios", "famicom", "disksys.rom"),
        Paths.get("roms", "famicom", "disksys.rom"),
        Paths.get("roms", "nes", "disksys.rom")
    };

    private FdsBios() {
    }

    public static Optional<Path> findDefault(Path directory) {
        // A null directory means the current working directory.
        Path base = directory == null
            ? Paths.get("").toAbsolutePath().normalize()
            : directory.toAbsolutePath().normalize();
        for (Path relative : DEFAULT_RELATIVE_PATHS) {
            Path candidate = base.resolve(relative).normalize();
            if (Files.isRegularFile(candidate)) {
                try {
                    if (isPlausibleDefault(Files.readAllBytes(candidate))) {
                        return Optional.of(candidate);
                    }
                } catch (IOException ignored) {
                    // Busqueda automatica opcional; ignora archivos ilegibles y continua.
                }
            }
        }
        return Optional.empty();
    }

    public static boolean isValid(byte[] bios) {
        return bios != null && bios.length == SIZE;
    }

    /**
     * Read errors propagate as IOException, and a file that is readable but implausible throws
     * IllegalArgumentException.
     */
    public static byte[] readPlausibleDefault(Path path) throws IOException {
        byte[] bios = Files.readAllBytes(path);
        if (!isPlausibleDefault(bios)) {
            throw new IllegalArgumentException("BIOS FDS no valida o no plausible: " + path);
        }
        return bios;
    }

    public static boolean isPlausibleDefault(byte[] bios) {
        if (!isValid(bios) || isUniform(bios)) {
            return false;
        }
        return resetVector(bios) >= BIOS_ADDRESS_START;
    }

    /**
     * An image filled with one byte value, such as all 0xFF, counts as uniform and is rejected.
     */
    private static boolean isUniform(byte[] bios) {
        int first = bios[0] & 0xFF;
        for (int i = 1; i < bios.length; i++) {
            if ((bios[i] & 0xFF) != first) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the little-endian word at offset 8188. When the 8 KiB image is mapped at 0xE000 this
     * is address 0xFFFC, the CPU reset vector: bytes 0x24, 0xE0 give 0xE024, which passes, and
     * 0x00, 0x80 give 0x8000, which fails.
     */
    private static int resetVector(byte[] bios) {
        int low = bios[RESET_VECTOR_OFFSET] & 0xFF;
        int high = bios[RESET_VECTOR_OFFSET + 1] & 0xFF;
        return (high << 8) | low;
    }
}
