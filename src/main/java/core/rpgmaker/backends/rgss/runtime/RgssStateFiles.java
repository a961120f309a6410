package core.rpgmaker.backends.rgss.runtime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/** Small, safe filesystem helpers for RGSS state files. */
final class RgssStateFiles {
    private RgssStateFiles() {}

    static Path snapshot(Path source, Path parent, String prefix) throws IOException {
        Files.createDirectories(parent);
        Path result = Files.createTempDirectory(parent, prefix);
        copyTree(source, result);
        return result;
    }

    static void copyTree(Path source, Path target) throws IOException {
        Files.createDirectories(target);
        if (source == null || !Files.isDirectory(source)) return;
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path item : (Iterable<Path>) walk::iterator) {
                Path relative = source.relativize(item);
                Path dest = safeResolve(target, relative.toString());
                if (Files.isDirectory(item)) {
                    Files.createDirectories(dest);
                } else if (Files.isRegularFile(item) && !Files.isSymbolicLink(item)) {
                    Files.createDirectories(dest.getParent());
                    Files.copy(item, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void forEachFile(Path root, BiConsumer<Path, String> fileConsumer)
            throws IOException {
        if (!Files.isDirectory(root)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).filter(path -> !Files.isSymbolicLink(path))
                    .sorted(Comparator.comparing(path -> root.relativize(path).toString())).toList();
        }
        for (Path file : files) fileConsumer.accept(file, root.relativize(file).toString().replace('\\', '/'));
    }

    static Path safeResolve(Path root, String relative) throws IOException {
        if (relative == null || relative.indexOf('\u0000') >= 0) throw new IOException("Invalid RGSS state path");
        Path normalizedRoot = root.normalize();
        Path result = root.resolve(relative.replace('/', File.separatorChar)).normalize();
        if (!result.startsWith(normalizedRoot)) throw new IOException("RGSS state path escapes save root");
        return result;
    }

    static void replaceDirectory(Path source, Path destination) throws IOException {
        Path parent = destination.toAbsolutePath().normalize().getParent();
        if (parent == null) throw new IOException("RGSS Save directory has no parent");
        Files.createDirectories(parent);
        Path candidate = parent.resolve(".rgss-state-stage-" + UUID.randomUUID());
        Path backup = parent.resolve(".rgss-state-backup-" + UUID.randomUUID());
        boolean movedDestination = false;
        copyTree(source, candidate);
        try {
            if (Files.exists(destination)) {
                move(destination, backup);
                movedDestination = true;
            }
            move(candidate, destination);
            deleteTree(backup);
        } catch (IOException failed) {
            deleteTree(candidate);
            if (movedDestination && Files.exists(backup) && !Files.exists(destination)) {
                try { move(backup, destination); }
                catch (IOException restoreFailure) { failed.addSuppressed(restoreFailure); }
            }
            throw failed;
        }
    }

    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target);
        }
    }

    static void deleteTree(Path target) {
        if (target == null || !Files.exists(target)) return;
        try (Stream<Path> walk = Files.walk(target)) {
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try { Files.deleteIfExists(path); } catch (IOException ignored) {}
            });
        } catch (IOException ignored) {}
    }

    static void copy(InputStream source, OutputStream target) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = source.read(buffer)) >= 0) if (count > 0) target.write(buffer, 0, count);
    }

    static byte[] treeHash(Path root) throws IOException {
        var digest = RgssStateHashes.sha256();
        if (!Files.isDirectory(root)) return digest.digest();
        List<Path> paths = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(path -> !path.equals(root) && !Files.isSymbolicLink(path)).forEach(paths::add);
        }
        paths.sort(Comparator.comparing(path -> root.relativize(path).toString()));
        byte[] buffer = new byte[64 * 1024];
        for (Path path : paths) {
            digest.update(Files.isDirectory(path) ? (byte) 'D' : (byte) 'F');
            digest.update(root.relativize(path).toString().replace('\\', '/').getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            if (Files.isRegularFile(path)) {
                try (InputStream input = Files.newInputStream(path)) {
                    int count;
                    while ((count = input.read(buffer)) >= 0) if (count > 0) digest.update(buffer, 0, count);
                }
            }
            digest.update((byte) 0xff);
        }
        return digest.digest();
    }
}
