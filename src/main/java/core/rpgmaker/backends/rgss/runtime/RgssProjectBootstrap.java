/*
 * Turns a directory into a started RPG Maker XP project in two steps. prepare finds the project
 * root below the given directory and checks the caller's read overlays. If there is an encrypted
 * archive, it materializes it into the cache and indexes the script sections into an
 * RgssPreparedProject. start builds an RgssXpPlayableScene from that project and ticks it until a
 * frame is visibly drawn or a frame or time limit is hit. Every failure in either step becomes an
 * RgssStartupException carrying a report with a classified status. start takes the prepared
 * project's archive summary, so it follows prepare once per project.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.RpgMakerVersion;
import core.rpgmaker.backends.rgss.RgssProjectLayout;
import core.rpgmaker.backends.rgss.archive.RgssArchiveReader;
import core.rpgmaker.backends.rgss.archive.RgssArchiveSummary;
import core.rpgmaker.backends.rgss.archive.RgssEncryptedProjectMounter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Prepares RPG Maker XP projects and starts them on the RGSS runtime.
 */
public final class RgssProjectBootstrap {
    private final RgssEncryptedProjectMounter mounter;
    public RgssProjectBootstrap() { this(new RgssEncryptedProjectMounter()); }
    /**
     * Lets a caller supply the mounter used to find and materialize archives; the public
     * constructor creates a default one.
     */
    RgssProjectBootstrap(RgssEncryptedProjectMounter mounter) { this.mounter = mounter; }

    /**
     * RPG Maker XP 専用 prepare:
     *   1. project root を rootSearchDepth まで walk で検出
     *   2. read overlay を検証し、archive があれば cache 下に mount する
     *   3. Data/Scripts.rxdata の script section を索引する
     */
    public RgssPreparedProject prepare(Path projectDir, Path cacheDir)
            throws RgssStartupException { return prepare(projectDir, cacheDir, RgssStartupOptions.DEFAULT); }
    public RgssPreparedProject prepare(Path projectDir, Path cacheDir,
            RgssStartupOptions options) throws RgssStartupException {
        return prepare(projectDir, cacheDir, options, Collections.emptyList());
    }
    /**
     * Any IOException or runtime exception removes the mount directory created here and is
     * rethrown as an RgssStartupException. Its report has status INVALID_PROJECT, zero scripts and
     * zero frames. On success the same root is used as both source and runtime root.
     */
    public RgssPreparedProject prepare(Path projectDir, Path cacheDir,
            RgssStartupOptions options, List<Path> readOverlays)
            throws RgssStartupException {
        long started = System.nanoTime();
        Path mountedRoot = null;
        Path root = null;
        try {
            if (projectDir == null || !Files.isDirectory(projectDir))
                throw new IOException("RPG Maker project directory is unavailable");
            if (cacheDir == null) throw new IOException("RGSS cache directory is required");
            root = findProjectRoot(projectDir.toAbsolutePath().normalize(), options.rootSearchDepth());
            System.out.println("NelkanoRGSS_PREPARE phase=root-found elapsedMs="
                    + elapsedMillis(started));
            if (root == null) {
                throw new IOException("No RPG Maker XP project was found below " + projectDir);
            }
            List<Path> overlays = new ArrayList<>();
            for (Path overlay : readOverlays) {
                // toRealPath fails for an overlay that does not exist, which ends prepare as
                // INVALID_PROJECT. A path that is not a directory, or that resolves to the project
                // root itself, is rejected.
                Path realOverlay = overlay.toRealPath();
                if (!Files.isDirectory(realOverlay)
                        || realOverlay.equals(root.toRealPath())) {
                    throw new IOException("Invalid private RGSS source layer");
                }
                overlays.add(realOverlay);
            }
            // The mount directory is named by a key over the archive's path, size and modification
            // time, so a changed archive is materialized into a fresh directory. The archive root
            // goes first in the overlay list so its Scripts.rxdata wins over those in caller
            // overlays.
            if (hasArchive(root)) {
                Files.createDirectories(cacheDir);
                Path source = mounter.findArchive(root, 0);
                mountedRoot = cacheDir.resolve("rgss-archive-overlays")
                        .resolve(archiveCacheKey(source));
                RgssEncryptedProjectMounter.MountResult mount =
                        mounter.materialize(source, mountedRoot);
                if (!mount.present())
                    throw new IOException("RGSS archive disappeared while mounting");
                overlays.add(0, mount.archiveRoot());
            }
            // root に Data/Scripts.rxdata が無ければ mount した archive root を調べる
            RgssProjectLayout layout = RgssProjectLayout.inspect(
                    Files.isRegularFile(root.resolve("Data").resolve("Scripts.rxdata"))
                            || mountedRoot == null ? root : mountedRoot,
                    RpgMakerVersion.XP);
            // A Scripts.rxdata found in an overlay takes precedence over the path the layout
            // reports, and list order decides between overlays.
            Path scriptsFile = firstScriptsFile(overlays, layout.scriptsFile());
            RgssArchiveReader reader = new RgssArchiveReader();
            RgssArchiveSummary archive;
            // With state tracking the project is summarized, otherwise only indexed; the log phase
            // below names which of the two ran.
            if (options.stateTracking())
                archive = reader.summarizeProject(root, scriptsFile);
            else
                archive = reader.indexProject(root, scriptsFile);
            int count = archive.scriptCount();
            System.out.println("NelkanoRGSS_PREPARE phase="
                    + (options.stateTracking()
                    ? "archive-validated" : "archive-indexed") + " elapsedMs="
                    + elapsedMillis(started));
            // A scripts file that reads without error but yields no sections still fails prepare.
            if (count <= 0)
                throw new IOException("RPG Maker XP project has no script sections");
            // The mount directory is passed as the staged root with deletion turned off, so
            // closing the prepared project leaves the materialized archive in the cache.
            return new RgssPreparedProject(root, root, cacheDir,
                    mountedRoot,
                    false,
                    overlays, layout, archive);
        } catch (IOException | RuntimeException failure) {
            // mountedRoot is still null when the failure came before mounting, and deleteTree then
            // does nothing.
            deleteTree(mountedRoot);
            RgssStartupReport report = report(RgssStartupStatus.INVALID_PROJECT,
                    root, 0, 0, null, 0, started,
                    message(failure), failure);
            throw new RgssStartupException(report);
        }
    }

    public RgssStartedProject start(RgssPreparedProject project)
            throws RgssStartupException {
        return start(project, null, RgssStateRestoreObserver.NONE);
    }

    public RgssStartedProject start(RgssPreparedProject project,
                                    RgssStartupOptions options)
            throws RgssStartupException {
        return start(project, null, RgssStateRestoreObserver.NONE, options);
    }

    public RgssStartedProject start(RgssPreparedProject project,
                                    RgssStartupOptions options,
                                    String startScene)
            throws RgssStartupException {
        return start(project, null, RgssStateRestoreObserver.NONE, options,
                startScene);
    }

    public RgssStartedProject start(RgssPreparedProject project,
                                    InputStream stateSnapshot,
                                    RgssStateRestoreObserver observer)
            throws RgssStartupException {
        return start(project, stateSnapshot, observer,
                RgssStartupOptions.DEFAULT);
    }

    private RgssStartedProject start(RgssPreparedProject project,
                                     InputStream stateSnapshot,
                                     RgssStateRestoreObserver observer,
                                     RgssStartupOptions options)
            throws RgssStartupException {
        return start(project, stateSnapshot, observer, options, null);
    }

    /**
     * The scene receives the project's archive summary through takeArchive, so a closed project
     * fails here. A second start of the same project passes a null summary. The success path
     * returns inside the try block, so the code after the catch runs only on failure.
     */
    private RgssStartedProject start(RgssPreparedProject project,
                                     InputStream stateSnapshot,
                                     RgssStateRestoreObserver observer,
                                     RgssStartupOptions options,
                                     String startScene)
            throws RgssStartupException {
        long started = System.nanoTime();
        RgssXpPlayableScene scene = null;
        RgssFrameSnapshot snapshot = null;
        Throwable failure = null;
        int frame = 0;
        try {
            if (project == null) throw new IOException("Prepared RGSS project is required");
            scene = new RgssXpPlayableScene(project.runtimeRoot(),
                    project.cacheRoot(),
                    stateSnapshot,
                    observer == null ? RgssStateRestoreObserver.NONE : observer,
                    project.readOverlays(), startScene,
                    options.stateTracking(),
                    project.takeArchive(), options.rtpRoots());
            // 可視フレームが得られるまで、上限フレーム数と時間内でフレームを進める
            while (true) {
                snapshot = validSnapshot(scene);
                if (visible(snapshot)) break;
                // frame counts ticks, and the first snapshot is taken before any tick. With
                // maxFrames 3, the snapshots after 0, 1 and 2 ticks are checked, and the third
                // invisible one throws, so at most maxFrames - 1 ticks happen. The timeout is
                // measured from the start of this method, so scene construction counts toward it.
                frame++;
                if (frame >= options.maxFrames())
                    throw new StartupFrameFailure(
                            "No visible RGSS frame after " + frame + " frames");
                if (elapsedMillis(started) >= options.timeoutMillis())
                    throw new StartupTimeout(
                            "No visible RGSS frame within "
                                    + options.timeoutMillis() + " ms");
                scene.tickFrame();
            }
            RgssStartupReport report = report(RgssStartupStatus.READY,
                    project.runtimeRoot(), project.scriptCount(), frame,
                    snapshot, visiblePixelCount(snapshot.argbPixels()),
                    started, "", null);
            return new RgssStartedProject(project, scene, report,
                    snapshot.argbPixels());
        } catch (IOException | RuntimeException | LinkageError error) {
            failure = error;
        }
        // The scene is closed on failure so its resources are released before the exception is
        // thrown; on success it is handed to RgssStartedProject.
        if (scene != null) scene.close();
        RgssStartupStatus status = classify(failure);
        int visible = snapshot == null ? 0
                : visiblePixelCount(snapshot.argbPixels());
        // A null project still yields a report, with no root and zero scripts.
        RgssStartupReport report = report(status,
                project != null ? project.runtimeRoot() : null,
                project != null ? project.scriptCount() : 0, frame, snapshot,
                visible, started, message(failure), failure);
        throw new RgssStartupException(report);
    }

    /**
     * If start fails, the prepared project is closed before the exception is rethrown. On success
     * it stays open and is passed to the returned started project.
     */
    public RgssStartedProject prepareAndStart(Path projectDir, Path cacheDir)
            throws RgssStartupException {
        RgssPreparedProject prepared = prepare(projectDir, cacheDir);
        try {
            return start(prepared);
        } catch (RgssStartupException startup) {
            prepared.close();
            throw startup;
        }
    }

    /**
     * A pixel counts when its alpha byte is non-zero and its RGB part is non-zero. So 0xFF000000
     * (opaque black) and 0x00FFFFFF (transparent white) are not counted, while 0x01000001 is. A
     * null array counts as zero.
     */
    static int visiblePixelCount(int[] argb) {
        if (argb == null) return 0;
        int count = 0;
        for (int pixel : argb)
            if ((pixel >>> 24) != 0 && (pixel & 0x00FFFFFF) != 0) count++;
        return count;
    }

    /**
     * A frame is visible when both dimensions are positive, the array length equals width times
     * height, and at least max(16, length / 100000) pixels are visible. At 640x480, 307200 /
     * 100000 is 3, so 16 pixels are needed; at 4000x3000 the bar is 120.
     */
    static boolean visible(RgssFrameSnapshot snapshot) {
        if (snapshot == null) return false;
        int[] pixels = snapshot.argbPixels();
        return snapshot.viewportWidth() > 0
                && snapshot.viewportHeight() > 0
                && pixels != null
                && pixels.length
                        == snapshot.viewportWidth() * snapshot.viewportHeight()
                // 一定数以上の不透明かつ非黒の画素を要求する
                && visiblePixelCount(pixels) >= Math.max(16,
                        pixels.length / 100_000);
    }

    /**
     * A size mismatch throws StartupFrameFailure. An IllegalStateException from the scene becomes
     * an IOException whose message contains framebuffer, so classify reports both as
     * FRAME_FAILURE.
     */
    private static RgssFrameSnapshot validSnapshot(RgssXpPlayableScene scene)
            throws IOException {
        try {
            int width = scene.viewportWidth();
            int height = scene.viewportHeight();
            int[] pixels = scene.frameArgb();
            if (width <= 0 || height <= 0 || pixels == null
                    || pixels.length != width * height)
                throw new StartupFrameFailure(
                        "RGSS framebuffer dimensions do not match Graphics dimensions");
            return new Snapshot(width, height, pixels,
                    scene.graphicsFrameCount(),
                    scene.frameRevision());
        } catch (IllegalStateException error) {
            throw new IOException("RGSS framebuffer is unavailable", error);
        }
    }

    /**
     * Both marker exceptions extend IOException so they pass through the same catch in start;
     * classify tells them apart by type.
     */
    private static final class StartupTimeout extends IOException {
        private StartupTimeout(String reason) { super(reason); }
    }

    private static final class StartupFrameFailure extends IOException {
        private StartupFrameFailure(String reason) { super(reason); }
    }

    /**
     * Returns start itself if it qualifies, otherwise the qualifying directory up to depth levels
     * below whose lower-cased path sorts first, or null. Sorting makes the choice independent of
     * walk order: /games/a beats /games/B.
     */
    static Path findProjectRoot(Path start, int depth) throws IOException {
        if (isProjectRoot(start)) return start;
        List<Path> matches = new ArrayList<>();
        Files.walkFileTree(start, Collections.emptySet(),
                depth, new SimpleFileVisitor<>() {
                    @Override public FileVisitResult preVisitDirectory(
                            Path directory, BasicFileAttributes attributes) {
                        if (isProjectRoot(directory)) {
                            matches.add(directory);
                            // Skipping the subtree of a match keeps projects nested inside another
                            // project out of the results.
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    // Directories at the maximum depth are reported here rather than to
                    // preVisitDirectory, which is why directories are also checked in this method.
                    @Override public FileVisitResult visitFile(
                            Path file, BasicFileAttributes attributes) {
                        if (attributes.isDirectory() && isProjectRoot(file))
                            matches.add(file);
                        return FileVisitResult.CONTINUE;
                    }

                    // Unreadable entries are skipped so that one inaccessible directory does not
                    // abort the search.
                    @Override public FileVisitResult visitFileFailed(
                            Path file, IOException error) {
                        return FileVisitResult.CONTINUE;
                    }
                });
        matches.sort(Comparator.comparing(
                path -> path.toString().toLowerCase(Locale.ROOT)));
        return matches.isEmpty() ? null : matches.get(0);
    }

    private static boolean isProjectRoot(Path directory) {
        return Files.isRegularFile(directory.resolve("Data").resolve("Scripts.rxdata"))
                || hasArchive(directory);
    }

    /**
     * Matches regular files directly in the directory whose name ends in .rgssad in any letter
     * case, or is exactly .nelkano-rgssad-source. A listing error counts as no archive.
     */
    private static boolean hasArchive(Path directory) {
        try (Stream<Path> files = Files.list(directory)) {
            return files.anyMatch(path -> Files.isRegularFile(path)
                    && (path.getFileName().toString()
                    .toLowerCase(Locale.ROOT).endsWith(".rgssad")
                    || ".nelkano-rgssad-source".equals(
                    path.getFileName().toString())));
        } catch (IOException ignored) {
            return false;
        }
    }

    private static Path firstScriptsFile(List<Path> overlays, Path fallback) {
        for (Path overlay : overlays) {
            Path scripts = overlay.resolve("Data").resolve("Scripts.rxdata");
            if (Files.isRegularFile(scripts)) return scripts;
        }
        return fallback;
    }

    /**
     * SHA-256 over the absolute normalized path, the size and the modification time in
     * milliseconds. The first 12 bytes are kept as 24 lowercase hex characters, so replacing or
     * touching the archive changes the key.
     */
    private static String archiveCacheKey(Path archive) throws IOException {
        String source = archive.toAbsolutePath().normalize()
                + ":" + Files.size(archive) + ":"
                + Files.getLastModifiedTime(archive).toMillis();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    source.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (int index = 0; index < 12; index++)
                text.append(String.format("%02x", digest[index]));
            return text.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 is unavailable", error);
        }
    }

    /**
     * Best-effort recursive delete, deepest paths first. A null directory does nothing, and errors
     * are ignored so that cleanup never replaces the original failure.
     */
    private static void deleteTree(Path directory) {
        if (directory == null) return;
        try (Stream<Path> files = Files.walk(directory)) {
            files.sorted(Comparator.reverseOrder())
                    .forEach(path -> {
                        try { Files.deleteIfExists(path); }
                        catch (IOException ignored) {}
                    });
        } catch (IOException ignored) {}
    }

    /**
     * Checks run in this order and compare messages case-insensitively. Anything unmatched,
     * including runtime and linkage errors, is SCRIPT_FAILURE. The framebuffer text catches the
     * IOException that validSnapshot wraps around an IllegalStateException.
     */
    private static RgssStartupStatus classify(Throwable error) {
        String text = message(error).toLowerCase(Locale.ROOT);
        if (error instanceof StartupTimeout) return RgssStartupStatus.TIMEOUT;
        if (error instanceof StartupFrameFailure
                || text.contains("framebuffer"))
            return RgssStartupStatus.FRAME_FAILURE;
        if (text.contains("win32api::unavailablefunction")
                || text.contains("unavailable on this rgss host")
                || text.contains("rgss linker")
                || text.contains("external api"))
            return RgssStartupStatus.EXTERNAL_API_FAILURE;
        return RgssStartupStatus.SCRIPT_FAILURE;
    }

    /**
     * Without a snapshot, the width, height and revision are reported as 0, 0 and -1.
     */
    private static RgssStartupReport report(
            RgssStartupStatus status, Path root, int scripts, int frames,
            RgssFrameSnapshot snapshot, int visiblePixels, long started,
            String message, Throwable failure) {
        return new RgssStartupReport(status, root, scripts, frames,
                snapshot == null ? 0 : snapshot.viewportWidth(),
                snapshot == null ? 0 : snapshot.viewportHeight(),
                snapshot == null ? -1L : snapshot.frameRevision(),
                visiblePixels, elapsedMillis(started), message, failure);
    }

    private static long elapsedMillis(long started) {
        return (System.nanoTime() - started) / 1_000_000L;
    }

    /**
     * Walks the cause chain to the first non-blank message. Otherwise it returns the failure's
     * simple class name, or a fixed text when the failure is null.
     */
    private static String message(Throwable failure) {
        Throwable current = failure;
        while (current != null) {
            String message = current.getMessage();
            if (message != null && !message.isBlank()) return message;
            current = current.getCause();
        }
        return failure == null ? "RGSS startup failed"
                : failure.getClass().getSimpleName();
    }

    /**
     * Carries one read of the scene's framebuffer; it stores the pixel array it is given without
     * copying it.
     */
    private static final class Snapshot implements RgssFrameSnapshot {
        private final int width, height;
        private final int[] pixels;
        private final int frame;
        private final long revision;
        private Snapshot(int width, int height, int[] pixels, int frame,
                         long revision) {
            this.width = width; this.height = height; this.pixels = pixels;
            this.frame = frame; this.revision = revision;
        }
        @Override public int viewportWidth() { return width; }
        @Override public int viewportHeight() { return height; }
        @Override public int[] argbPixels() { return pixels; }
        @Override public int graphicsFrameCount() { return frame; }
        @Override public long frameRevision() { return revision; }
    }
}
