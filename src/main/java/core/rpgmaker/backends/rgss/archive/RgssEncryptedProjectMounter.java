package core.rpgmaker.backends.rgss.archive;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Mounts one nested RGSSAD project below a staged selected RPG Maker project.
 */
public final class RgssEncryptedProjectMounter {

    private static final String ARCHIVE_SOURCE = ".nelkano-rgssad-source";

    private static final String MARKER = ".nelkano-rgssad-extracted";
    private static final String EXTRACTION_SCHEMA = "rgssad-v2";

    private final RgssEncryptedArchiveReader reader;

    /**
     * Creates a mounter with the default RGSSAD reader.
     */
    public RgssEncryptedProjectMounter() {
        this(new RgssEncryptedArchiveReader());
    }

    /**
     * Creates a mounter with an injected archive reader.
     */
    RgssEncryptedProjectMounter(RgssEncryptedArchiveReader reader) {
        this.reader = reader;
    }

    /**
     * Extracts one compatible archive beside itself unless the recorded identity
     * and Data/Scripts.rxdata are already current, then hides the archive.
     *
     * @function mount
     * @param projectRoot staged RPG Maker project root
     * @param depth maximum encrypted-archive search depth below the root
     * @returns the existing or newly mounted project target
     * @throws IOException when the archive or its extracted target is unsafe
     */
    public MountResult mount(Path projectRoot, int depth) throws IOException {
        if (projectRoot == null) throw new IOException("RGSS project root is required");
        if (depth < 0) throw new IOException("RGSS archive depth must not be negative");
        Path root = projectRoot.toAbsolutePath().normalize();
        if (!Files.isDirectory(root))throw new IOException("RGSS project root is unavailable: " + root);
        // A false flag searches for visible *.rgssad files, and a true flag searches for the
        // hidden source left by an earlier mount.
        Path marked = find(root,depth,false);
        Path archive = find(root,depth,true);
        // Falls back to a previously hidden archive source when no visible archive remains.
        if (marked == null && archive == null) {
            return MountResult.notPresent(root);
        }
        // A visible archive wins over a hidden one, so a newly dropped archive replaces the
        // previously mounted source.
        Path source = marked != null ? marked : archive;
        if (!reader.isRgssad(source))throw new IOException("unsupported RGSSAD archive: " + source.getFileName());
        // The archive's own directory is the extraction target, so its content lands beside the
        // archive inside the staged project.
        Path target = source.getParent();
        if (target == null || !target.startsWith(root)) {
            throw new IOException("RGSSAD target is outside the staged project: " + source);
        }
        Path scripts = target.resolve("Data").resolve("Scripts.rxdata");
        Path marker = target.resolve(MARKER);
        // Example identity: "rgssad-v2:Game.rgssad:2048:5000" for a 2048-byte file modified at
        // 5000 ms. A change in name, size or time forces a fresh extraction.
        String identity = archiveIdentity(source,marker);
        // A missing marker, or one holding a different identity, means this target has not yet
        // been extracted from this archive.
        boolean extracted = !Files.isRegularFile(marker) || !identity.equals(readUtf8(marker).trim());
        // Complete the missing script cache even without a new archive identity.
        if (extracted || !Files.isRegularFile(scripts)) {
            reader.extractTo(source,target);
            if (!Files.isRegularFile(scripts)) {
                throw new IOException(source.getFileName() + " does not contain Data/Scripts.rxdata");
            }
            // The marker is written only after Scripts.rxdata exists, so a failed or partial
            // extraction is retried on the next mount.
            writeMarker(marker,identity);
            extracted = true;
        }
        // The archive is hidden only after the marker is written. If a failure happens earlier,
        // the archive stays visible and is processed again.
        if (marked != null) hideArchive(marked,target.resolve(ARCHIVE_SOURCE));
        // The hidden path is reported even when nothing moved in this call, because that is where
        // the source lives after any successful mount.
        return new MountResult(root,target,target.resolve(ARCHIVE_SOURCE),extracted,true);
    }

    /**
     * Generates one cache-only ordinary project from a compatible RGSS archive.
     *
     * @function materialize
     * @param archive compatible RGSSAD file
     * @param cacheRoot cache area belonging to the selected project
     * @returns the regenerated or reused ordinary project target
     * @throws IOException when the archive or cache is unsafe
     */
    public MountResult materialize(Path archive, Path cacheRoot) throws IOException {
        if (archive == null || cacheRoot == null) {
            throw new IOException("RGSS archive and overlay roots are required");
        }
        Path source = archive.toAbsolutePath().normalize();
        Path target = cacheRoot.toAbsolutePath().normalize();
        if (!reader.isRgssad(source)) {
            throw new IOException("unsupported RGSSAD archive: " + source.getFileName());
        }
        Files.createDirectories(target);
        Path marker = target.resolve(MARKER);
        String identity = archiveIdentity(source,marker);
        // Unlike mount, this path does not check for Scripts.rxdata, so only the marker decides
        // whether to reuse the cache.
        boolean extracted = !Files.isRegularFile(marker) || !identity.equals(readUtf8(marker).trim());
        if (extracted) {
            reader.extractTo(source,target);
            writeMarker(marker,identity);
        }
        return new MountResult(target,target,source,extracted,true);
    }

    /**
     * Finds one compatible RGSSAD archive without changing its target.
     *
     * @function findArchive
     * @param projectRoot directory searched recursively for one compatible archive
     * @param depth maximum relative archive depth below the project root
     * @returns the compatible archive, or null when no such archive exists
     * @throws IOException when the root is unavailable or the archive is unsupported
     */
    public Path findArchive(Path projectRoot,int depth) throws IOException {
        if (projectRoot == null)throw new IOException("RGSS project root is required");
        if (depth < 0)throw new IOException("RGSS archive depth must not be negative");
        Path root = projectRoot.toAbsolutePath().normalize();
        if (!Files.isDirectory(root))throw new IOException("RGSS project root is unavailable: " + root);
        // Visible archives are tried before a hidden source, matching the preference in mount.
        Path archive = find(root,depth,false);
        if (archive == null)archive = find(root,depth,true);
        if (archive == null)return null;
        if (!reader.isRgssad(archive))
            throw new IOException("unsupported RGSSAD archive: " + archive.getFileName());
        return archive;
    }

    /**
     * The depth limit counts directory levels. Files at one level are checked before any
     * subdirectory, and names are sorted case-insensitively, so the first match is stable across
     * runs.
     */
    private static Path find(Path directory,int depth,boolean mounted) throws IOException {
        if (depth < 0 || !Files.isDirectory(directory)) return null;
        Path[] entries;
        try (Stream<Path> stream = Files.list(directory)) {
            entries = stream.sorted(Comparator.comparing((Path path) -> path.getFileName().toString(),
                String.CASE_INSENSITIVE_ORDER)).toArray(Path[]::new);
        }
        for (Path entry : entries) {
            if (!Files.isRegularFile(entry)) continue;
            String name = entry.getFileName().toString();
            if (mounted ? ARCHIVE_SOURCE.equals(name) : name.toLowerCase(Locale.ROOT).endsWith(".rgssad")) {
                return entry;
            }
        }
        for (Path entry : entries) {
            if (!Files.isDirectory(entry)) continue;
            // The first match in the sorted tree wins, and later archives are never seen.
            Path nested = find(entry,depth - 1,mounted);
            if (nested != null) return nested;
        }
        return null;
    }

    /**
     * After hiding, the source has a different name and possibly a different timestamp. Reusing
     * the recorded identity keeps each mount from triggering a needless re-extraction.
     */
    private static String archiveIdentity(Path source,Path marker) throws IOException {
        // The hidden archive reuses the identity recorded in the existing marker.
        if (ARCHIVE_SOURCE.equals(source.getFileName().toString()) && Files.isRegularFile(marker)) {
            String mounted = readUtf8(marker).trim();
            // A marker written under another schema prefix is ignored, and a new identity is
            // computed from the file.
            if (mounted.startsWith(EXTRACTION_SCHEMA + ":")) return mounted;
        }
        return EXTRACTION_SCHEMA + ":"
            + source.getFileName()
            + ":"
            + Files.size(source)
            + ":"
            + Files.getLastModifiedTime(source).toMillis();
    }

    private static void writeMarker(Path marker,String identity) throws IOException {
        // The marker is written to a sibling temporary file and then moved, so readers never see a
        // partly written identity.
        Path temporary = marker.resolveSibling(marker.getFileName() + ".tmp");
        try {
            writeUtf8(temporary,identity);
            moveReplace(temporary,marker);
        } finally {
            // After a successful move this does nothing. After a failure it removes the leftover
            // temporary file.
            Files.deleteIfExists(temporary);
        }
    }

    private static void hideArchive(Path source,Path hidden) throws IOException {
        // Replace any stale hidden copy with the current archive.
        Files.deleteIfExists(hidden);
        moveReplace(source,hidden);
    }

    /**
     * A move is atomic where the file system allows it. Otherwise this falls back to a plain
     * replacing move, which can be observed half done.
     */
    private static void moveReplace(Path source,Path destination) throws IOException {
        try {
            Files.move(source,destination,StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source,destination,StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The whole file is read into memory, which suits the small marker files this class reads.
     */
    private static String readUtf8(Path file) throws IOException {
        try (FileInputStream input = new FileInputStream(file.toFile())) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) output.write(buffer,0,read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static void writeUtf8(Path file,String value) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file.toFile())) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Outcome of mounting a nested encrypted archive. */
    public static final class MountResult {

        private final Path projectRoot;
        private final Path archiveRoot;
        private final Path mountedSource;
        private final boolean extracted;
        private final boolean present;

        private MountResult(Path projectRoot,Path archiveRoot,Path mountedSource,
                boolean extracted,boolean present) {
            this.projectRoot = projectRoot;
            this.archiveRoot = archiveRoot;
            this.mountedSource = mountedSource;
            this.extracted = extracted;
            this.present = present;
        }

        private static MountResult notPresent(Path projectRoot) {
            return new MountResult(projectRoot,null,null,false,false);
        }

        /** Returns the staged project root selected by the user. */
        public Path projectRoot() {return projectRoot;}

        /** Returns the extracted root used by the backend, or null when absent. */
        public Path archiveRoot() {return archiveRoot;}

        /** Returns the archive source, or null when no archive is mounted. */
        public Path mountedSource() {return mountedSource;}

        /** @returns true when the cache was rebuilt during this operation. */
        public boolean extracted() {return extracted;}

        /** @returns true when an encrypted project is mounted. */
        public boolean present() {return present;}
    }
}
