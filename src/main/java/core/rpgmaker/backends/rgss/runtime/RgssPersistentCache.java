/*
 * Stores files under an "iseq" directory, addressed by a SHA-256 of a fixed host tag and the two
 * strings passed to script. Construction creates the directory and trims it to MAX_BYTES by
 * deleting the least recently modified files. script only computes where an entry lives, without
 * touching disk, and install copies a prepared directory tree into the cache.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

/** Size-bounded on-disk cache of compiled RGSS script images. */
final class RgssPersistentCache {
    /**
     * 256 MiB; prune deletes files until the total is at or below this.
     */
    static final long MAX_BYTES = 256L * 1024L * 1024L;
    private static final String HOST_VERSION = "rgss-host-v1";

    private final Path scriptsRoot;

    RgssPersistentCache(Path root) throws IOException {
        scriptsRoot = root.toAbsolutePath().normalize().resolve("iseq");
        Files.createDirectories(scriptsRoot);
        try {
            // Pruning is best effort; a failure does not stop construction but may leave the cache
            // above its limit.
            prune();
        } catch (IOException ignored) {
            // Pruning failures are ignored.
        }
    }

    Entry script(String ruby, String path) {
        // NUL separators keep different splits of the same characters from hashing alike, and
        // changing the host tag changes every key. The file is stored at scriptsRoot, then the
        // key's first two hex digits, then key.bin, spreading entries over up to 256
        // subdirectories.
        String key = digest(HOST_VERSION + '\0' + ruby + '\0' + path);
        return new Entry(scriptsRoot.resolve(key.substring(0, 2)).resolve(key + ".bin"), key);
    }

    Path root() {
        return scriptsRoot;
    }

    /** Copies every regular file under source into the cache, replacing existing entries. */
    void install(Path source) throws IOException {
        if (source == null || !Files.isDirectory(source)) return;
        try (Stream<Path> stream = Files.walk(source)) {
            for (Path candidate : (Iterable<Path>) stream.filter(Files::isRegularFile)::iterator) {
                Path relative = source.relativize(candidate);
                // Normalizing before the startsWith check catches relative paths whose .. segments
                // would resolve outside the cache.
                Path target = scriptsRoot.resolve(relative).normalize();
                if (!target.startsWith(scriptsRoot)) {
                    throw new IOException("RGSS boot cache path escaped its root");
                }
                Files.createDirectories(target.getParent());
                // Copying to a sibling and then moving means readers see the old entry or the
                // complete new one, not a partial copy; the fallback move below keeps the
                // replacement but not that atomic guarantee.
                Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
                Files.copy(candidate, tmp, StandardCopyOption.REPLACE_EXISTING);
                try {
                    Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException escaped) {
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void prune() throws IOException {
        try (Stream<Path> stream = Files.walk(scriptsRoot)) {
            Path[] files = stream.filter(Files::isRegularFile).toArray(Path[]::new);
            long total = 0L;
            for (Path file : files) total += safeSize(file);
            if (total <= MAX_BYTES) return;
            // Oldest modification time first; files whose time cannot be read sort first and are
            // deleted early.
            Arrays.sort(files, Comparator.comparingLong(RgssPersistentCache::safeModified));
            for (Path file : files) {
                long size = safeSize(file);
                // The size is read before deletion; files whose size could not be read count as
                // zero.
                Files.deleteIfExists(file);
                total -= size;
                if (total <= MAX_BYTES) return;
            }
        }
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            char[] hex = new char[hash.length * 2];
            char[] digits = "0123456789abcdef".toCharArray();
            for (int index = 0; index < hash.length; index++) {
                // Masking gives 0 to 255, so each byte becomes two lowercase hex digits and the
                // key is 64 characters long.
                int value = hash[index] & 0xff;
                hex[index * 2] = digits[value >>> 4];
                hex[index * 2 + 1] = digits[value & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException fatal) {
            throw new IllegalStateException("SHA-256 unavailable", fatal);
        }
    }

    private static long safeSize(Path file) {
        try {
            return Files.size(file);
        } catch (IOException unknown) {
            // Unreadable sizes count as zero so one bad file does not stop pruning.
            return 0L;
        }
    }

    private static long safeModified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException unknown) {
            return Long.MIN_VALUE;
        }
    }

    static final class Entry {
        private final Path path;
        private final String key;
        Entry(Path path, String key) { this.path = path; this.key = key; }
        Path path() { return path; }
        String key() { return key; }
    }
}
