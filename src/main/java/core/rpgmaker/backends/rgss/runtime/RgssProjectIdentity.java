/*
 * Computes a hex digest over the project content that the runtime reads. That content is every
 * regular file under Data, found recursively, plus Game.ini and preload.rb at the root when
 * present. Files are fed in sorted order of their relative paths. Each file contributes its path,
 * a zero byte, its contents and a 0xFF byte, so the result depends on names and contents but not
 * on walk order.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class RgssProjectIdentity {
    private RgssProjectIdentity() {}

    static String compute(Path root) throws IOException {
        MessageDigest digest = RgssStateHashes.sha256();
        List<Path> files = new ArrayList<>();
        Path data = root.resolve("Data");
        if (Files.isDirectory(data))
            try (var stream = Files.walk(data)) {
                stream.filter(Files::isRegularFile).forEach(files::add);
            }
        addIfFile(files, root.resolve("Game.ini"));
        addIfFile(files, root.resolve("preload.rb"));
        // Backslashes become slashes before sorting and hashing, so the platform's path separator
        // changes neither the order nor the hashed path bytes.
        files.sort(Comparator.comparing(file ->
                normalized(root.relativize(file))));
        byte[] buffer = new byte[65_536];
        for (Path file : files) {
            digest.update(normalized(root.relativize(file))
                    .getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            try (InputStream input = Files.newInputStream(file)) {
                int read;
                while ((read = input.read(buffer)) >= 0) if (read > 0)
                    digest.update(buffer, 0, read);
            }
            digest.update((byte) 0xFF);
        }
        return RgssStateHashes.hex(digest.digest());
    }

    private static void addIfFile(List<Path> files, Path path) {
        if (Files.isRegularFile(path)) files.add(path);
    }

    private static String normalized(Path path) {
        return path.toString().replace('\\', '/');
    }
}
