/*
 * Maps a slash-separated request path to a regular file under a fixed resource root, matching each
 * segment exactly first and then without regard to case. Any request that cannot be resolved
 * returns an empty Optional rather than an exception, whether it is malformed, ambiguous, missing,
 * a directory, or leads outside the root.
 */
package core.rpgmaker.backends.mvmz;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Optional;

public final class MvMzAssetResolver {
    /**
     * Real path of the resource root, with symlinks resolved, so the startsWith checks in resolve
     * compare real paths with real paths.
     */
    private final Path root;

    public MvMzAssetResolver(Path resRoot) throws IOException {
        // toRealPath throws IOException when the root does not exist.
        this.root = resRoot.toRealPath();
        if (!Files.isDirectory(root)) {
            throw new IOException("MV/MZ resource root is not a directory");
        }
    }

    public Optional<Path> resolve(String requestPath) {
        if (requestPath == null || requestPath.indexOf('\0') >= 0
                || requestPath.indexOf('\\') >= 0) {
            return Optional.empty();
        }
        try {
            Path candidate = root;
            // The limit of -1 keeps trailing empty strings, and all empty segments are skipped. So
            // "/img//a.png" walks only "img" then "a.png", and "" leaves the candidate at the
            // root, which the final isRegularFile check rejects.
            for (String segment : requestPath.split("/", -1)) {
                if (segment.isEmpty()) {
                    continue;
                }
                if (segment.equals(".") || segment.equals("..")) {
                    return Optional.empty();
                }
                Path exact = candidate.resolve(segment);
                // NOFOLLOW_LINKS counts a dangling symlink as existing. Its toRealPath then throws
                // IOException, which the catch turns into empty.
                if (Files.exists(exact, LinkOption.NOFOLLOW_LINKS)) {
                    candidate = exact.toRealPath();
                    // Resolved path must stay inside the resource root
                    if (!candidate.startsWith(root)) {
                        return Optional.empty();
                    }
                    continue;
                }
                // Only a directory can be listed for a case-insensitive match, so a request like
                // "a.png/x" fails here.
                if (!Files.isDirectory(candidate)) {
                    return Optional.empty();
                }
                // Fall back to a case-insensitive match; ambiguous matches are rejected
                Path match = null;
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(candidate)) {
                    for (Path entry : entries) {
                        if (entry.getFileName().toString().equalsIgnoreCase(segment)) {
                            // A second entry that also matches, such as both "Img" and "IMG",
                            // makes the request ambiguous.
                            if (match != null) {
                                return Optional.empty();
                            }
                            match = entry;
                        }
                    }
                }
                if (match == null) {
                    return Optional.empty();
                }
                candidate = match.toRealPath();
                if (!candidate.startsWith(root)) {
                    return Optional.empty();
                }
            }
            return Files.isRegularFile(candidate) ? Optional.of(candidate) : Optional.empty();
        } catch (IOException | InvalidPathException | SecurityException e) {
            return Optional.empty();
        }
    }
}
