/*
 * Runs a game project's Ruby scripts inside an embedded CRuby interpreter through a native bridge
 * and drives them one frame at a time. Configure calls set the cache, overlays, RTP roots and
 * session extension. loadProject then picks the scripts archive, and boot loads host resources,
 * prepares each script section and resumes a fiber to its first frame. After every resume the
 * framebuffer is copied into a double-buffered snapshot, while audio, movie, trace and message
 * queues wait to be drained by the caller. With state tracking on, an input journal and a baseline
 * save copy let a checkpoint be captured and later restored by rebooting and replaying input.
 */
package core.rpgmaker.backends.rgss.runtime;

import core.rpgmaker.backends.rgss.archive.RgssArchiveReader;
import core.rpgmaker.backends.rgss.archive.RgssArchiveSummary;
import core.rpgmaker.backends.rgss.archive.RgssScriptEntry;
import core.rpgmaker.backends.rgss.data.RgssAudioFileSummary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Package-private implementation whose field groups reset at different points:
 * bootConfiguredSession clears frame and profiling fields, close releases the fiber and tracking,
 * and prepareCheckpointSession clears checkpoint bookkeeping.
 */
final class CrubyRgssScriptRuntime implements RgssScriptRuntime {
    /**
     * Matches a double-quoted string with non-quote text on both sides of a '>' and captures the
     * body without quotes, so "A>B" yields A>B; it scans the whole comment-stripped config text
     * regardless of which JSON key the string sits under.
     */
    private static final Pattern FONT_SUBSTITUTION =
            Pattern.compile("\\\"([^\\\"]+>[^\\\"]+)\\\"");
    /**
     * Enabled by passing {@code -Dnelkano.rgss.bootTrace=true} to the host
     * JVM. Coarse boot phases are always reported; enabling the property also
     * emits one line per script section.
     */
    private static final boolean BOOT_TRACE =
            Boolean.getBoolean("nelkano.rgss.bootTrace");

    /**
     * Prefix joined with each host resource name to form the label passed to evaluate.
     */
    private static final String RESOURCE_ROOT = "rpgmaker/rgss/";
    /**
     * Upper bound on frames advanceCheckpointBootToMain runs while waiting for the project's Main
     * section during a restore; past it the restore fails instead of looping.
     */
    private static final int MAX_CHECKPOINT_PRE_MAIN_FRAMES = 600;

    /* Storage and caches. */
    private Path cacheRoot;
    /**
     * Null when no cache root is configured or opening it failed; captures and restores refuse to
     * run without it, and section preparation then skips cache entries.
     */
    private RgssPersistentCache persistentCache;
    /**
     * Archive summary supplied ahead of boot; bootConfiguredSession consumes it once and reuses it
     * only when tracking is off and it came from the same archive file.
     */
    private RgssArchiveSummary preparedArchive;

    /* Active project session. */
    private Thread runtimeThread;
    private Path root;
    /**
     * Chosen by loadProject from the first overlay Data directory holding an archive, else from
     * the project's own Data directory.
     */
    private Path scriptsFile;
    private List<Path> projectReadOverlays = List.of();
    private List<Path> projectRtpRoots = List.of();
    /**
     * Real paths under which resolveAudioAsset accepts a file; filled by
     * captureAuthorizedAudioRoots during boot and emptied by close.
     */
    private List<Path> authorizedAudioRoots = List.of();
    /**
     * Base64 of a Ruby checkpoint to hand to NelkanoRgssCheckpoint.prepare_restore during the next
     * boot; null for an ordinary boot.
     */
    private String pendingCheckpointEncoded;
    /**
     * Cache entry files written while sections are prepared; captureRuntimeState passes the ones
     * still on disk to the checkpoint format.
     */
    private final List<Path> projectBootCacheFiles = new ArrayList<>();
    private RgssAudioPlaybackState audioPlaybackState = new RgssAudioPlaybackState();
    /**
     * Commands that recreate the audio recorded in a restored state; the next drainAudio appends
     * them once and then clears this list.
     */
    private List<RgssAudioCommand> restoredAudioCommands = List.of();
    /**
     * Audio generation read at boot; close and stateCapability pass it back so only this session's
     * native channels are stopped or checked.
     */
    private long fmodAudioEpoch;
    /**
     * Default frame size until refreshFrameDimensions reads the real one from the Ruby host.
     */
    private int width = 640;
    private int height = 480;

    /* Fiber and deterministic-state tracker. */
    private long fiberHandle;
    /**
     * Last error from boot, a frame resume or movie completion, returned by exception(); each boot
     * clears it.
     */
    private Throwable failure;
    /**
     * Created lazily by ensureStateWorkRoot and then kept for the lifetime of this object.
     */
    private Path stateWorkRoot;
    /**
     * Computed from the project root on the first capture or restore and then reused.
     */
    private String projectIdentity = "";
    private String runtimeVersion = "";
    /**
     * Chooses between checkpoint-capable sessions (full archive summaries, input journal, baseline
     * save) and plain sessions that use the game's own saves, the eval rewriter and the script
     * cache bundle.
     */
    private boolean stateTracking = true;
    /**
     * Follows the authorized flag of the last successful configureExternalNetwork call; together
     * with the next flag it blocks capture and restore.
     */
    private boolean externalNetworkConnected;
    /**
     * Set by every delivered external message; cleared by prepareCheckpointSession and by a
     * successful restore.
     */
    private boolean externalCheckpointUnsafe;
    /**
     * Latches true once the Ruby side reports no provider reason, after which
     * refreshCheckpointProviderAvailability stops querying.
     */
    private boolean checkpointProviderAvailable;
    private String checkpointProviderReason =
            "the project does not expose a compatible Ruby save provider";
    /**
     * Ruby source handed to the host at every boot; null or empty means no extension is installed.
     */
    private String sessionExtension;
    /**
     * Save directory configured into the host at boot; a restore points it at a temporary copy of
     * the checkpoint's saves and then switches the host back to the project's Save directory.
     */
    private Path activeSaveRoot;
    /**
     * Random per session, passed to NelkanoRgssCheckpoint.reset at boot and stored in checkpoints
     * so a restore reboots with the same seed.
     */
    private long sessionSeed;
    /**
     * Copy of the Save directory taken when tracking starts; an indirect capture with no rolling
     * checkpoint uses it as the save base.
     */
    private Path sessionBaselineSave;
    /**
     * Records each frame's input from resumeFrame; null when tracking is off or after
     * closeInputTracking.
     */
    private RgssInputJournal inputJournal;
    /**
     * Ruby checkpoint kept from a restored state; with rollingBaseFrame and rollingBaseSave it
     * lets an indirect capture reuse that base plus the frames journaled since.
     */
    private byte[] rollingCheckpoint;
    private long rollingBaseFrame;
    private Path rollingBaseSave;

    /* Host-owned completed frame. */
    private RgssFrameSnapshot snapshot;
    private int frameCount;
    /**
     * framePixels holds the published frame and capturePixels the buffer the bridge copies into;
     * captureFrame swaps them whenever the revision changes.
     */
    private int[] framePixels;
    private int[] capturePixels;
    /**
     * -1 forces the next copy, because the bridge copies only when its revision differs from the
     * one passed in.
     */
    private long frameRevision = -1L;
    private boolean dimensionsKnown;

    /**
     * Cumulative totals since the last boot, reported by performanceSnapshot; replayed frames are
     * excluded.
     */
    private long profileFrames;
    private long profileResumeNanos;
    private long profileCaptureNanos;
    private long profileAudioNanos;
    private long profileFramebufferPixels;
    private long profileInputNanos;
    /**
     * Grows by one per profiled frame; modulo 256 it selects the ring slot shared by the three
     * sample arrays.
     */
    private int performanceSampleIndex;
    /**
     * Rings of the last 256 per-frame durations in nanoseconds, used for the percentile figures.
     */
    private final long[] resumeSamples = new long[256];
    private final long[] captureSamples = new long[256];
    private final long[] audioSamples = new long[256];
    /**
     * Reused scratch array for pressed buttons; only the first buttonCount entries of a call are
     * meaningful.
     */
    private int[] inputButtons = new int[16];

    @Override
    public void configureCacheRoot(Path cacheRoot) throws IOException {
        // The cache is dropped before reopening, so a failed open leaves caching disabled instead
        // of keeping the previous cache.
        this.cacheRoot = cacheRoot == null ? null : cacheRoot.toAbsolutePath().normalize();
        persistentCache = null;
        if (cacheRoot == null) return;
        // Opening failures are only logged; the method itself does not throw for them.
        try {
            persistentCache = new RgssPersistentCache(cacheRoot);
        } catch (IOException e) {
            System.err.println("NelkanoRGSS_CACHE disabled: " + e.getMessage());
        }
    }

    @Override
    public void configureStateTracking(boolean enabled) {
        // A non-zero fiberHandle means a session is running; the mode cannot change mid-session
        // because boot chose archive parsing, journal and eval policy from it.
        if (fiberHandle != 0L) {
            throw new IllegalStateException("Cannot change state tracking in a running session");
        }
        stateTracking = enabled;
    }

    @Override
    public void configurePreparedArchive(RgssArchiveSummary summary) {
        if (fiberHandle != 0L) {
            throw new IllegalStateException("Cannot replace a running project's scripts");
        }
        preparedArchive = summary;
    }

    @Override
    public void configureProjectReadOverlays(List<Path> directories) throws IOException {
        if (directories == null || directories.isEmpty()) {
            projectReadOverlays = List.of();
            return;
        }
        // Skips null entries, non-directories and duplicates after normalization while keeping
        // order, since loadProject uses the first overlay that holds a scripts archive.
        List<Path> accepted = new ArrayList<>();
        for (Path directory : directories) {
            if (directory == null || !Files.isDirectory(directory)) continue;
            Path normalized = directory.toAbsolutePath().normalize();
            if (!accepted.contains(normalized)) accepted.add(normalized);
        }
        projectReadOverlays = List.copyOf(accepted);
    }

    @Override
    public void configureSessionExtension(String script) throws IOException {
        if (script != null) {
            // Measured in UTF-8 bytes: 524288 bytes is 512 KiB, so 200000 three-byte characters
            // (600000 bytes) are rejected even though the string is short. A null script clears
            // the extension.
            int bytes = script.getBytes(StandardCharsets.UTF_8).length;
            if (bytes > 524288) {
                throw new IOException("Session extension exceeds limit");
            }
        }
        sessionExtension = script;
    }

    @Override
    public void configureRtpRoots(List<Path> directories) throws IOException {
        if (fiberHandle != 0L) {
            throw new IllegalStateException("Cannot change RTP roots in a running session");
        }
        List<Path> accepted = new ArrayList<>();
        // Unlike overlays, a null entry or a non-directory fails the whole call; toRealPath throws
        // for paths that do not exist, and duplicates are compared after symlinks are resolved.
        for (Path directory : directories == null ? List.<Path>of() : directories) {
            if (directory == null) throw new IOException("RTP library path is required");
            Path real = directory.toRealPath();
            if (!Files.isDirectory(real)) {
                throw new IOException("RTP library is not a directory");
            }
            if (!accepted.contains(real)) accepted.add(real);
        }
        projectRtpRoots = List.copyOf(accepted);
    }

    @Override
    public void loadProject(Path root) throws IOException {
        if (root == null) throw new IOException("RPG Maker project root is required");

        // close() clears preparedArchive, so the summary is saved first and put back after the
        // reload.
        RgssArchiveSummary retainedPreparedArchive = preparedArchive;
        close();
        this.root = root.toAbsolutePath().normalize();

        scriptsFile = null;
        // Overlays are searched in configured order and the first archive found wins; the
        // project's own Data directory is the fallback and throws when it has none either.
        for (Path overlay : projectReadOverlays) {
            Path overlayScripts = findScriptsFileOrNull(overlay.resolve("Data"));
            if (overlayScripts != null) {
                scriptsFile = overlayScripts;
                break;
            }
        }
        if (scriptsFile == null) scriptsFile = findScriptsFile(this.root.resolve("Data"));

        // Back to 640x480; boot reads the real size with its first frame.
        width = 640;
        height = 480;
        preparedArchive = retainedPreparedArchive;
    }

    @Override
    public void boot() throws IOException {
        // Requires loadProject first. Bookkeeping is reset and the Save directory copied for the
        // journal before any script runs, so the baseline holds the saves as they were at session
        // start.
        requireLoaded();
        long bootStart = System.nanoTime();
        bootTrace("session-start", bootStart, 0, 0);
        prepareCheckpointSession();
        bootTrace("runtime-ready", bootStart, 0, 0);
        Path saveRoot = root.resolve("Save");
        activeSaveRoot = saveRoot;
        // Only restoreCheckpointState sets this before booting; an ordinary boot never restores a
        // checkpoint.
        pendingCheckpointEncoded = null;
        initializeInputTracking(saveRoot);
        bootTrace("save-baseline-ready", bootStart, 0, 0);
        bootConfiguredSession();
    }

    /**
     * Shared by boot, restore and recovery: loads host resources once per process, resets native
     * state, configures the project, loads and prepares every section, then creates the main fiber
     * and resumes it to its first frame. Any failure is recorded, the session closed and the error
     * rethrown as IOException.
     */
    private void bootConfiguredSession() throws IOException {
        // The prepared archive serves one boot only, so restarts read the archive again.
        RgssArchiveSummary startupArchive = preparedArchive;
        preparedArchive = null;
        // The booting thread becomes the owner checked by requireRuntimeThread.
        runtimeThread = Thread.currentThread();
        long bootStart = System.nanoTime();
        bootTrace("start", bootStart, 0, 0);
        failure = null;
        // Counters and sample rings are cleared so performanceSnapshot reports this boot only.
        frameCount = 0;
        profileFramebufferPixels = 0L;
        profileAudioNanos = 0L;
        profileCaptureNanos = 0L;
        profileResumeNanos = 0L;
        profileFrames = 0L;
        profileInputNanos = 0L;
        performanceSampleIndex = 0;
        Arrays.fill(resumeSamples, 0L);
        Arrays.fill(captureSamples, 0L);
        Arrays.fill(audioSamples, 0L);
        // Cleared dimensions and buffers make the first captureFrame query the size and allocate
        // fresh arrays.
        dimensionsKnown = false;
        framePixels = null;
        capturePixels = null;
        frameRevision = -1L;
        snapshot = null;

        try {
            Path saveRoot = activeSaveRoot;
            // activeSaveRoot may point at a restore's temporary save copy; the Save fallback
            // covers a session where it was never set.
            if (saveRoot == null) saveRoot = root.resolve("Save");
            Files.createDirectories(saveRoot);

            // Host resources are evaluated once per process.
            if (!hostResourcesLoaded) {
                // Each resource is evaluated under RESOURCE_ROOT plus its name and the snapshot
                // identity is registered last; the flag is set only after all succeed, so a
                // failure retries them at the next boot.
                RgssHostResources.Snapshot resources = RgssHostResources.snapshot();
                for (String name : resources.names()) {
                    RgssCrubyNativeBridge.evaluate(resources.sources().get(name), RESOURCE_ROOT + name);
                }
                RgssCrubyNativeBridge.evaluate(
                        "NelkanoRgssHostResources.register_identity('" + resources.identity() + "')",
                        "(host-resource-identity)");
                hostResourcesLoaded = true;
            }
            // Resets the native project state for every boot, including checkpoint boots.
            RgssCrubyNativeBridge.resetProjectState();

            // The generation is read after the native reset, so close and stateCapability address
            // only channels opened in this session.
            fmodAudioEpoch = RgssCrubyNativeBridge.fmodAudioGeneration();

            RgssPersistentCache cache = persistentCache;
            if (cache != null) {
                RgssCrubyNativeBridge.configureScriptCache(cache.root().toString());
            }
            bootTrace("host-ready", bootStart, 0, 0);

            // The checkpoint module is reset with this session's seed; a restore has already
            // replaced sessionSeed with the saved one at this point.
            RgssCrubyNativeBridge.evaluate(
                    "NelkanoRgssCheckpoint.reset(" + sessionSeed + ")", "(rpgmstate-reset)");
            // The title given to the host is the last component of the root path.
            RgssCrubyNativeBridge.configureProject(root.toString(), saveRoot.toString(),
                    root.getFileName().toString(), width, height);
            configureProjectReadOverlaysInHost();
            configureRtpRootsInHost();
            // Must follow configureRtpRootsInHost, because it reads the RTP roots back from the
            // Ruby side.
            captureAuthorizedAudioRoots();
            // Each fiber resume is followed by finishProjectSession, starting with the first
            // resume below.
            RgssCrubyNativeBridge.beginProjectSession();
            bootTrace("project-configured", bootStart, 0, 0);
            if (sessionExtension != null && !sessionExtension.isEmpty()) {
                // The script travels as Base64 and is decoded with unpack1('m0') in Ruby, so
                // quotes and newlines cannot break the quoted literal.
                RgssCrubyNativeBridge.evaluate(
                        "NelkanoRgssHost.configure_session_extension('"
                                + Base64.getEncoder().encodeToString(
                                        sessionExtension.getBytes(StandardCharsets.UTF_8))
                                + "'.unpack1('m0'))",
                        "(session-extension)");
            }

            RgssArchiveSummary summary = startupArchive;
            // A prepared summary is kept only when tracking is off and it was built from the same
            // archive file; otherwise the archive is reread, summarized when tracking and indexed
            // when not.
            if (summary == null || stateTracking
                    || !summary.source().toAbsolutePath().normalize()
                            .equals(scriptsFile.toAbsolutePath().normalize())) {
                summary = stateTracking
                        ? new RgssArchiveReader().summarizeProject(root, scriptsFile)
                        : new RgssArchiveReader().indexProject(root, scriptsFile);
            }
            List<RgssScriptEntry> scripts = summary.scripts();
            // The status selects the loading mode: external-script-manifest installs metadata-only
            // slots, and status ok without tracking enables the raw-archive fast path
            // (startupReady).
            boolean external = "external-script-manifest".equals(summary.status());
            boolean startupReady = !stateTracking
                    && "ok".equals(summary.status());
            String startupFilenames = startupReady ? scriptFilenamesSource(scripts) : "[]";
            if (!stateTracking) {
                // Without state tracking, project eval bodies go through the host's rewriter.
                RgssCrubyNativeBridge.evaluate(
                        "NelkanoRgssHost.configure_project_eval_rewriter(true)",
                        "(rgss-eval-parser-policy)");
            }
            // Relative to the root with forward slashes when inside the project, e.g.
            // Data/Scripts.rxdata; an overlay archive outside the root keeps its absolute path.
            String scriptsSource = scriptsFile.startsWith(root)
                    ? root.relativize(scriptsFile).toString().replace('\\', '/')
                    : scriptsFile.toString();
            // Fallback load: Ruby's load_data fills $RGSS_SCRIPTS from that path, which is
            // Base64-wrapped so backslashes or quotes survive.
            String scriptsLoad = "$RGSS_SCRIPTS = load_data('"
                    + Base64.getEncoder().encodeToString(
                            scriptsSource.getBytes(StandardCharsets.UTF_8)) + "'.unpack1('m0'))";
            // On the fast path the load is wrapped so the script cache compiles sections under the
            // labels scriptFilename produces.
            if (startupReady) {
                scriptsLoad = "NelkanoRgssScriptCache.with_archive_compilation_filenames("
                        + startupFilenames + ") { " + scriptsLoad + " }";
            }

            byte[] startupBytes = startupReady ? summary.archiveBytes() : null;
            String[] startupIds = startupBytes != null
                    ? scripts.stream().map(this::scriptFilename).toArray(String[]::new)
                    : null;
            // The native loader is tried first with the raw bytes and one label per section; when
            // it is not attempted or returns false, the Ruby load_data statement runs instead.
            if (!(startupBytes != null && RgssCrubyNativeBridge.loadProjectScriptArchive(
                    scriptsSource, startupBytes,
                    startupIds))) {
                RgssCrubyNativeBridge.evaluate(scriptsLoad, "(rgss-scripts-global)");
            }
            bootTrace("ruby-archive-ready", bootStart, 0, 0);
            RgssCrubyNativeBridge.configureFontSubstitutions(readFontSubstitutions());
            // An optional preload.rb in the project root runs after the archive loads and before
            // any section is prepared, labelled with its own path.
            Path preload = root.resolve("preload.rb");
            if (Files.isRegularFile(preload)) {
                RgssCrubyNativeBridge.evaluate(readUtf8File(preload), preload.toString());
            }
            RgssCrubyNativeBridge.evaluate(
                    "NelkanoRgssHost.preload_legacy_constant_table",
                    "(rgss-legacy-constants)");
            // Normalized sources are needed only on the slow path that registers each section from
            // Java; the fast path prepares sections from the archive loaded in Ruby.
            List<String> preparedStartupScripts =
                    startupReady ? null : RgssScriptSourceCache.normalize(scripts, cacheRoot);
            if (external) installExternalScriptMetadata(scripts);
            bootTrace("archive-ready", bootStart, 0, scripts.size());

            // The boot section is the last one named Main, or with no Main the last with non-blank
            // source: [A, Main, B, Main] gives 3, and [A, B, blank] with no Main gives 1.
            int bootIndex = -1;
            for (int i = 0; i < scripts.size(); i++) {
                if ("Main".equals(scripts.get(i).name())) bootIndex = i;
            }
            if (bootIndex < 0) {
                for (int i = scripts.size() - 1; i >= 0; i--) {
                    if (!scripts.get(i).sourceText().trim().isEmpty()) {
                        bootIndex = i;
                        break;
                    }
                }
            }
            // Reached only when no section is named Main and every section is blank, or the
            // archive is empty.
            if (bootIndex < 0) throw new IOException("Scripts archive has no executable sections");

            boolean singleScript = scripts.size() == 1;
            RgssCrubyNativeBridge.evaluate(
                    "NelkanoRgssHost.prepare_project_frame_sections",
                    "(rgss-project-sections-prepare)");
            // One cache bundle covers all project sections of this boot.
            if (!stateTracking && persistentCache != null) {
                // Bundle key: the fast path with raw bytes hashes them with SHA-256
                // (ruby-raw-archive-v1:<hex>); otherwise the section signature is used, prefixed
                // with ruby-archive-v1: only when startupReady.
                String bundleDecision = startupReady && startupBytes != null
                        ? "ruby-raw-archive-v1:" + RgssStateHashes.hex(
                                RgssStateHashes.sha256().digest(startupBytes))
                        : (startupReady ? "ruby-archive-v1:" : "")
                                + RgssScriptSourceCache.signature(scripts);
                RgssCrubyNativeBridge.evaluate(
                        "NelkanoRgssScriptCache.begin_project_bundle('"
                                + bundleDecision + "')", "(rgss-project-bundle)");
            }
            int loadedScripts;
            if (startupReady) {
                // Fast path: the Ruby cache prepares every section straight from $RGSS_SCRIPTS
                // with the same label list, so all sections count as loaded.
                RgssCrubyNativeBridge.evaluate(
                        "NelkanoRgssScriptCache.prepare_archive_sections($RGSS_SCRIPTS,"
                                + startupFilenames + ")", "(rgss-project-archive-prepare)");
                loadedScripts = scripts.size();
            } else {
                loadedScripts = 0;
                // Slow path: sections are registered in archive order, and preparedStartupScripts
                // is index-aligned with scripts.
                for (int scriptIndex = 0; scriptIndex < scripts.size(); scriptIndex++) {
                    RgssScriptEntry entry = scripts.get(scriptIndex);
                    String filename = scriptFilename(entry);
                    bootTrace("script-begin " + filename, bootStart,
                            scriptIndex, scripts.size());
                    appendNormalizedProjectFrameSection(
                            preparedStartupScripts.get(scriptIndex), filename);
                    loadedScripts++;
                    bootTrace("script-ready " + filename, bootStart,
                            loadedScripts, scripts.size());
                }
            }
            // The pending checkpoint is handed over after every section is registered and before
            // the fiber exists.
            String checkpoint = pendingCheckpointEncoded;
            if (checkpoint != null) {
                RgssCrubyNativeBridge.evaluate(
                        "NelkanoRgssCheckpoint.prepare_restore('" + checkpoint
                                + "'.unpack1('m0'))", "(rpgmstate-prepare)");
            }
            // Closing the bundle here brackets all section registration of this boot, including
            // checkpoint preparation.
            if (!stateTracking && persistentCache != null) {
                RgssCrubyNativeBridge.evaluate(
                        "NelkanoRgssScriptCache.finish_project_bundle",
                        "(rgss-project-bundle-finish)");
            }
            bootTrace("scripts-ready", bootStart, loadedScripts, scripts.size());

            // bootIndex and singleScript are spliced into the Ruby call as literals; the fiber is
            // resumed below to reach its first frame.
            fiberHandle = createFiber(
                    "NelkanoRgssHost.run_project_frame_sections(" + bootIndex + ", "
                            + singleScript + ")", "(rgss-project-sections)");
            bootTrace("fiber-created", bootStart, loadedScripts, scripts.size());
            // The first resume gets empty input; a false return means the fiber ended before
            // yielding a frame, which destroys it and fails the boot.
            RgssCrubyNativeBridge.applyInput(new int[0], "");
            if (!RgssCrubyNativeBridge.resumeFiber(fiberHandle)) {
                throw terminateFiber("RGSS project terminated before its first Graphics.update");
            }
            RgssCrubyNativeBridge.finishProjectSession();
            bootTrace("fiber-yielded", bootStart, loadedScripts, scripts.size());
            // The first capture always re-reads the dimensions, since scripts may resize the
            // screen before their first frame.
            captureFrame(true);
            refreshCheckpointProviderAvailability();
            bootTrace("first-frame", bootStart, loadedScripts, scripts.size());
        } catch (Throwable e) {
            // close() releases the fiber and tracking; the error stays available through
            // exception() and an IOException is rethrown unchanged.
            failure = e;
            close();
            throw asIoException("CRuby boot failed", e);
        }
    }

    /**
     * Writes one boot phase line to standard output. Per-script phases are only
     * written when {@link #BOOT_TRACE} is enabled.
     */
    private static void bootTrace(String phase, long originNanos,
            int done, int total) {
        // Prints, for example, NelkanoRGSS_BOOT phase=host-ready elapsedMs=12 scripts=0/0; integer
        // division turns 1_999_999 ns into 1 ms.
        if (!BOOT_TRACE && phase.startsWith("script-")) return;
        long elapsed = (System.nanoTime() - originNanos) / 1_000_000L;
        System.out.println("NelkanoRGSS_BOOT phase=" + phase
                + " elapsedMs=" + elapsed
                + " scripts=" + done + '/' + total);
    }

    @Override
    public void resumeFrame(RgssInputSnapshot input) throws IOException {
        if (fiberHandle == 0L) throw new IOException("RGSS runtime is not running");
        // A null input becomes an all-empty snapshot, so the journal still gets one entry per
        // requested frame.
        RgssInputSnapshot current = input == null
                ? new RgssInputSnapshot(Set.of(), Set.of(), Set.of(), "") : input;
        RgssInputJournal journal = inputJournal;
        // Journaling precedes the resume, so the journal's frame total tracks frameCount for the
        // boundary check in captureRuntimeState.
        if (journal != null) journal.append(current);
        resumeFrameNative(
                current.pressed(), current.extendedPressed(), current.text(), true, true);
    }

    @Override
    public void resumeFrame(Set<Integer> pressed, Set<Integer> justPressed, String text)
            throws IOException {
        // Wraps the arguments in a snapshot with an empty third set and routes them through the
        // journaling overload.
        resumeFrame(new RgssInputSnapshot(pressed, justPressed, Set.of(), text));
    }

    /**
     * Shared by live frames and replay: replay passes capture and profile as false, so restored
     * frames neither copy the framebuffer nor enter the timing figures. Each call applies input,
     * advances frame time, resumes the fiber once and counts the frame.
     */
    private void resumeFrameNative(
            Set<Integer> pressed, Set<String> extendedPressed, String text,
            boolean capture, boolean profile) throws IOException {
        if (fiberHandle == 0L) throw new IOException("RGSS runtime is not running");
        try {
            Set<Integer> current = pressed == null ? Set.of() : pressed;
            // New size is max(count, twice the length): 16 slots and 20 pressed buttons give 32,
            // while 40 pressed buttons give 40.
            if (inputButtons.length < current.size()) {
                inputButtons = new int[Math.max(current.size(), inputButtons.length * 2)];
            }
            int buttonCount = 0;
            for (int button : current) inputButtons[buttonCount++] = button;
            long inputStart = System.nanoTime();
            // Only buttonCount entries are valid; values from earlier frames may remain past that
            // point.
            RgssCrubyNativeBridge.applyInput(inputButtons, buttonCount, extendedPressed, text);
            RgssCrubyNativeBridge.advanceFrameTime();
            long resumeStart = System.nanoTime();
            // A finished fiber is destroyed and fiberHandle zeroed, so later resumes fail at the
            // first check.
            if (!RgssCrubyNativeBridge.resumeFiber(fiberHandle)) {
                throw terminateFiber("RGSS Main Fiber terminated");
            }
            RgssCrubyNativeBridge.finishProjectSession();
            // Queried after every frame until the provider first reports available.
            refreshCheckpointProviderAvailability();
            frameCount++;
            long captureStart = System.nanoTime();
            if (capture) captureFrame(false);
            long end = System.nanoTime();
            if (profile) {
                profileFrames++;
                // Resume time excludes input and capture; input time covers applyInput plus
                // advanceFrameTime.
                profileResumeNanos += captureStart - resumeStart;
                profileCaptureNanos += end - captureStart;
                profileInputNanos += resumeStart - inputStart;
                // The slot wraps at 256; drainAudio later writes its own sample into this same
                // slot, at performanceSampleIndex minus one.
                int slot = performanceSampleIndex++ % resumeSamples.length;
                resumeSamples[slot] = captureStart - resumeStart;
                captureSamples[slot] = end - captureStart;
                // Counts width times height per captured frame, e.g. 640*480 = 307200.
                if (capture) profileFramebufferPixels += (long) width * height;
            }
        } catch (Throwable e) {
            failure = e;
            throw asIoException("CRuby frame failed", e);
        }
    }

    private void refreshCheckpointProviderAvailability() {
        // Skipped when tracking is off or the provider is already available.
        if (!stateTracking || checkpointProviderAvailable) return;
        String reason = RgssCrubyNativeBridge.evaluate(
                "NelkanoRgssCheckpoint.provider_reason", "(rpgmstate-provider)");
        // A null or empty provider_reason means available; any other string becomes the reason
        // stateCapability reports.
        checkpointProviderReason = reason == null || reason.isEmpty()
                ? "the project does not expose a compatible Ruby save provider"
                : reason;
        checkpointProviderAvailable = reason == null || reason.isEmpty();
    }

    /**
     * Returns rather than throws so callers can write throw terminateFiber(...); the handle is
     * zeroed before destroyFiber, so a failing destroy leaves no stale handle.
     */
    private IOException terminateFiber(String message) {
        long handle = fiberHandle;
        fiberHandle = 0L;
        if (handle != 0L) RgssCrubyNativeBridge.destroyFiber(handle);
        return new IOException(message);
    }

    @Override
    public RgssFrameSnapshot frameSnapshot() {
        return snapshot;
    }

    @Override
    public String debugRuntimeState() {
        if (fiberHandle == 0L) return "stopped";
        // Returns Ruby's inspect of the scene class name or 'nil', Graphics.frame_count, both host
        // revisions and up to 12 backtrace lines of the frame fiber.
        return RgssCrubyNativeBridge.evaluate(
                "scene=(defined?($scene)&&$scene ? $scene.class.name : 'nil'); "
                        + "fiber=NelkanoRgssHost.instance_variable_get(:@frame_fiber); "
                        + "[scene,Graphics.frame_count,NelkanoRgssHost.render_revision,"
                        + "NelkanoRgssHost.frame_revision,(fiber ? fiber.backtrace.first(12) : [])].inspect",
                "(rgss-runtime-diagnostics)");
    }

    @Override
    public boolean textInputActive() {
        return RgssCrubyNativeBridge.textInputActive();
    }

    @Override
    public RgssPerformanceSnapshot performanceSnapshot() {
        // Every percentile looks at min(profileFrames, 256) samples, so before the ring wraps only
        // filled slots count; the last resume figure uses the 100th percentile, the maximum of the
        // window.
        long audioP95 = percentile(audioSamples,
                Math.min(profileFrames, audioSamples.length), 95);
        // Up to five native counters are reported; missing entries become 0 through nativeCounter.
        long[] native_ = RgssCrubyNativeBridge.performanceCounters();
        return new RgssPerformanceSnapshot(profileFrames, profileResumeNanos,
                profileCaptureNanos, profileAudioNanos, profileFramebufferPixels,
                profileInputNanos,
                percentile(resumeSamples, Math.min(profileFrames, resumeSamples.length), 95),
                percentile(captureSamples, Math.min(profileFrames, captureSamples.length), 95),
                audioP95,
                percentile(resumeSamples, Math.min(profileFrames, resumeSamples.length), 100),
                nativeCounter(native_, 0), nativeCounter(native_, 1),
                nativeCounter(native_, 2), nativeCounter(native_, 3),
                nativeCounter(native_, 4));
    }

    private static long nativeCounter(long[] values, int index) {
        // A null array or an index past its end yields 0.
        return values == null || index >= values.length ? 0L : values[index];
    }

    @Override
    public List<RgssAudioCommand> drainAudio() {
        long start = System.nanoTime();
        // The bridge returns five strings per command: operation, file name, two integers
        // defaulting to 100 and one defaulting to 0. For example [se_play, X, "", 80, ""] becomes
        // PLAY_SE with file X and values 100 and 80, then 0.
        String[] native_ = RgssCrubyNativeBridge.drainAudio();
        // A length not divisible by five is rejected before any command is applied.
        if (native_.length % 5 != 0) {
            throw new IllegalStateException("Invalid RGSS audio command payload");
        }
        // Returning early leaves audioPlaybackState untouched and records no timing sample.
        if (native_.length == 0 && restoredAudioCommands.isEmpty()) return List.of();
        List<RgssAudioCommand> commands = new ArrayList<>(native_.length / 5);
        for (int i = 0; i < native_.length; i += 5) {
            // An empty file name yields a command without a file summary.
            commands.add(new RgssAudioCommand(audioKind(native_[i]),
                    native_[i + 1].isEmpty() ? null : new RgssAudioFileSummary(
                            native_[i + 1], parseOrDefault(native_[i + 2], 100),
                            parseOrDefault(native_[i + 3], 100)),
                    parseOrDefault(native_[i + 4], 0)));
        }
        // Restored commands are merged once, in the first drain after a restore, and then cleared.
        if (!restoredAudioCommands.isEmpty()) {
            commands = mergeRestoredAudioCommands(commands, restoredAudioCommands);
            restoredAudioCommands = List.of();
        }
        // Every returned command, restored ones included, is folded into audioPlaybackState, which
        // is the audio state a checkpoint captures.
        audioPlaybackState.apply(commands);
        long elapsed = System.nanoTime() - start;
        profileAudioNanos += elapsed;
        // Targets the slot of the latest profiled frame: with performanceSampleIndex 5 it is
        // (5+255)%256 = 4, the slot resumeFrameNative just used; with 0 it is 255.
        audioSamples[(performanceSampleIndex + audioSamples.length - 1) % audioSamples.length] = elapsed;
        return commands;
    }

    @Override
    public Path resolveAudioAsset(String requestedName) throws IOException {
        // Null or empty requests, and names the Ruby host cannot resolve, return null.
        if (requestedName == null || requestedName.isEmpty()) return null;
        // The name travels as Base64 so any characters survive the quoted Ruby literal.
        String encoded = Base64.getEncoder().encodeToString(
                requestedName.getBytes(StandardCharsets.UTF_8));
        String resolved = evaluate(
                "NelkanoRgssHost.resolve_audio_asset('" + encoded + "'.unpack1('m0')).to_s");
        if (resolved == null || resolved.isEmpty()) return null;
        // toRealPath resolves symlinks and throws for a missing file; the result must be a regular
        // file under a root captured at boot, compared by path components rather than string
        // prefix.
        Path real = Paths.get(resolved).toRealPath();
        if (!Files.isRegularFile(real) || authorizedAudioRoots.stream()
                .noneMatch(real::startsWith)) {
            throw new IOException("Audio asset is outside this session's authorized roots");
        }
        return real;
    }

    @Override
    public List<RgssMovieCommand> drainMovies() {
        // Five strings per movie: "play", a numeric id, a path, an integer defaulting to 100 and a
        // boolean; any other operation throws, as does a non-numeric id.
        String[] native_ = RgssCrubyNativeBridge.drainMovies();
        if (native_.length % 5 != 0) {
            throw new IllegalStateException("Invalid RGSS movie command payload");
        }
        if (native_.length == 0) return List.of();

        List<RgssMovieCommand> movies = new ArrayList<>(native_.length / 5);
        for (int i = 0; i < native_.length; i += 5) {
            if (!"play".equals(native_[i])) {
                throw new IllegalStateException("Unknown RGSS movie command: " + native_[i]);
            }
            movies.add(new RgssMovieCommand(Long.parseLong(native_[i + 1]),
                    Paths.get(native_[i + 2]), parseOrDefault(native_[i + 3], 100),
                    Boolean.parseBoolean(native_[i + 4])));
        }
        return movies;
    }

    @Override
    public void completeMovie(long movieId, boolean intentional) throws IOException {
        // Requires a running fiber; failures are recorded in the same field as frame errors.
        if (fiberHandle == 0L) throw new IOException("RGSS runtime is not running");
        try {
            RgssCrubyNativeBridge.completeMovie(movieId, intentional);
        } catch (Throwable e) {
            failure = e;
            throw asIoException("RGSS movie completion failed", e);
        }
    }
    /**
     * Static and package-visible. Current [A] with restored [R1, R2] gives [A, R1, R2]; a null
     * current with restored commands gives just the restored ones in a new list.
     */
    static List<RgssAudioCommand> mergeRestoredAudioCommands(
            List<RgssAudioCommand> current, List<RgssAudioCommand> restored) {
        if (restored == null || restored.isEmpty()) {
            return current == null ? List.of() : current;
        }
        List<RgssAudioCommand> merged = new ArrayList<>(
                (current == null ? 0 : current.size()) + restored.size());
        if (current != null) merged.addAll(current);
        // Restored commands follow the commands drained in the current tick.
        merged.addAll(restored);
        return merged;
    }

    /** Returns the nearest-rank percentile from the retained bounded window. */
    private static long percentile(long[] values, long validCount, int percentile) {
        // Clamps count to [0, length] and sorts a copy of the first count values, leaving the ring
        // untouched. For 10 samples at p95, rank = ceil(9.5) - 1 = 9, the largest; at p50 rank 4,
        // the fifth smallest.
        int count = (int) Math.min(values.length, Math.max(0L, validCount));
        if (count == 0) return 0L;
        long[] sorted = Arrays.copyOf(values, count);
        java.util.Arrays.sort(sorted);
        int rank = (int) Math.ceil((percentile / 100.0) * count) - 1;
        return sorted[Math.max(0, Math.min(count - 1, rank))];
    }

    @Override
    public List<String> drainTrace() {
        // Returns an unmodifiable copy of whatever the bridge had queued.
        return List.copyOf(Arrays.asList(RgssCrubyNativeBridge.drainTrace()));
    }

    @Override
    public List<String> drainLaunchRequests() {
        return List.copyOf(Arrays.asList(RgssCrubyNativeBridge.drainLaunchRequests()));
    }

    @Override
    public String diagnostics() {
        return RgssCrubyNativeBridge.diagnostics();
    }
    @Override
    public Throwable exception() {
        return failure;
    }

    @Override
    public RgssStateCapability stateCapability() {
        // Checks run in a fixed order and the first failing one supplies the reason; the last
        // accepts either the Ruby provider or the journal plus baseline save.
        if (!stateTracking) {
            return RgssStateCapability.unsupported(
                    "This session uses the game's native saves only");
        }
        if (fiberHandle == 0L) {
            return RgssStateCapability.unsupported("CRuby runtime is not running");
        }
        // Live native audio channels of this session block capture, because they are outside the
        // audio state a checkpoint records.
        if (RgssCrubyNativeBridge.fmodAudioActive(fmodAudioEpoch)) {
            return RgssStateCapability.unsupported(
                    "RPGMState cannot capture native FMOD audio channels; "
                            + "use the game's native saves");
        }
        if (externalNetworkConnected || externalCheckpointUnsafe) {
            return RgssStateCapability.unsupported(
                    "RPGMState is unavailable during an external session");
        }
        if (persistentCache == null) {
            return RgssStateCapability.unsupported(
                    "RPGMState requires a configured cache directory");
        }
        if (!checkpointProviderAvailable
                && (inputJournal == null || sessionBaselineSave == null)) {
            return RgssStateCapability.unsupported(checkpointProviderReason);
        }
        return RgssStateCapability.supported();
    }

    @Override
    public RgssRuntimeStateCapture captureRuntimeState() throws IOException {
        // Must run on the owning thread and needs a completed frame, because the state stores a
        // hash of the current framebuffer.
        requireRuntimeThread("capture");
        RgssStateCapability capability = stateCapability();
        if (!capability.isSupported()) throw new IOException(capability.reason());
        if (snapshot == null) throw new IOException("RGSS framebuffer is unavailable");

        String sceneReason = RgssCrubyNativeBridge.evaluate(
                "NelkanoRgssCheckpoint.safe_scene_reason", "(rpgmstate-scene-check)");
        // Direct capture needs an available provider and an empty scene reason; otherwise the
        // rolling checkpoint plus journaled inputs describe the state.
        boolean directCapture = shouldCaptureDirect(
                checkpointProviderAvailable, sceneReason);
        byte[] checkpoint;
        long baseFrame;
        RgssInputJournal.Snapshot inputSnapshot;
        Path saveRoot;
        RgssInputJournal temporaryJournal = null;
        if (directCapture) {
            // Direct path: the Ruby checkpoint covers the state at frameCount, so it pairs with an
            // empty temporary journal and the live Save directory.
            checkpoint = captureRubyCheckpoint();
            baseFrame = frameCount;
            temporaryJournal = new RgssInputJournal(ensureStateWorkRoot());
            inputSnapshot = temporaryJournal.snapshot();
            saveRoot = root.resolve("Save");
        } else {
            // Indirect path: the base is the rolling checkpoint from a restore, or an empty
            // checkpoint at frame 0, meaning replay from a fresh boot with the session baseline
            // save.
            checkpoint = rollingCheckpoint == null ? new byte[0] : rollingCheckpoint.clone();
            baseFrame = rollingCheckpoint == null ? 0L : rollingBaseFrame;
            RgssInputJournal journal = inputJournal;
            if (journal == null) throw new IOException("RPGMState input journal is unavailable");
            inputSnapshot = journal.snapshot();
            // The journal must hold exactly the frames since the base: frameCount 130 with base
            // 100 requires 30 journaled frames.
            if (inputSnapshot.frames() != frameCount - baseFrame) {
                throw new IOException("RPGMState input journal is not at a frame boundary");
            }
            saveRoot = rollingCheckpoint == null ? sessionBaselineSave : rollingBaseSave;
        }
        if (projectIdentity.isEmpty()) projectIdentity = RgssProjectIdentity.compute(root);
        // Only cache files still on disk are included, each once.
        List<Path> bootCacheFiles = projectBootCacheFiles.stream()
                .filter(Files::isRegularFile).distinct().collect(Collectors.toList());
        // The save base is copied before the state is written; the copy is deleted if capture
        // throws.
        Path capturedSave = RgssStateFiles.snapshot(saveRoot,
                ensureStateWorkRoot(), "rpgmstate-capture-save-");
        try {
            return RgssCheckpointStateFormat.capture(checkpoint,
                    baseFrame, sessionSeed, inputSnapshot,
                    capturedSave,
                    audioPlaybackState, projectIdentity, runtimeVersion,
                    currentSceneSignature(), frameCount, width, height,
                    currentFrameHash(), persistentCache.root(), bootCacheFiles);
        } catch (Throwable e) {
            // IOException, RuntimeException and Error are rethrown unchanged after cleanup;
            // anything else is wrapped.
            RgssStateFiles.deleteTree(capturedSave);
            if (e instanceof IOException io) throw io;
            if (e instanceof RuntimeException runtime) throw runtime;
            if (e instanceof Error error) throw error;
            throw new IOException("Could not capture RPGMState", e);
        } finally {
            // The temporary journal of a direct capture is closed on every path.
            if (temporaryJournal != null) temporaryJournal.close();
        }
    }

    @Override
    public void restoreRuntimeState(InputStream input, RgssStateRestoreObserver observer)
            throws IOException {
        // Restores into an existing session on its owning thread; a null observer becomes NONE.
        requireRuntimeThread("restore");
        restoreCheckpointState(input, observer == null ? RgssStateRestoreObserver.NONE : observer);
    }

    @Override
    public void bootFromState(InputStream input, RgssStateRestoreObserver observer) throws IOException {
        requireLoaded();
        // Takes the calling thread as owner before restoring, so only loadProject is needed
        // beforehand.
        runtimeThread = Thread.currentThread();
        restoreCheckpointState(input, observer == null ? RgssStateRestoreObserver.NONE : observer);
    }

    private void requireRuntimeThread(String operation) throws IOException {
        Thread owner = runtimeThread;
        // With no owner yet, any thread passes.
        if (owner != null && owner != Thread.currentThread()) {
            throw new IOException("RGSS state " + operation + " must run on the runtime thread");
        }
    }

    @Override
    public void restart() throws IOException {
        requireLoaded();
        // close() releases the fiber and tracking; boot then draws a new seed and a new baseline
        // save.
        close();
        boot();
    }

    @Override
    public void close() {
        // Nested finally blocks run every step even if an earlier native call throws: audio is
        // stopped, the fiber destroyed, then tracking released. Root, scripts file and
        // configuration are kept, so boot may follow.
        preparedArchive = null;
        try {
            // Stops the native FMOD channels belonging to this session's epoch.
            RgssCrubyNativeBridge.closeFmodAudio(fmodAudioEpoch);
        } finally {
            fmodAudioEpoch = 0L;
            try {
                if (fiberHandle != 0L) RgssCrubyNativeBridge.destroyFiber(fiberHandle);
            } finally {
                fiberHandle = 0L;
                authorizedAudioRoots = List.of();
                snapshot = null;
                frameCount = 0;
                closeInputTracking();
            }
        }
    }

    @Override
    public String evaluate(String ruby) throws IOException {
        // Runs arbitrary Ruby under a fixed label; unlike the internal calls it rejects null or
        // empty input.
        if (ruby == null || ruby.isEmpty()) throw new IOException("Empty RGSS command");
        return RgssCrubyNativeBridge.evaluate(ruby, "(nelkano-command)");
    }

    @Override
    public void configureExternalNetwork(boolean enabled, boolean authorized,
            String endpoint, String identity, String token) throws IOException {
        try {
            RgssCrubyNativeBridge.configureExternalNetwork(
                    enabled, authorized, endpoint, identity, token);
            // Follows authorized rather than enabled, and changes only after the bridge accepted
            // the configuration.
            externalNetworkConnected = authorized;
        } catch (Throwable e) {
            throw asIoException("CRuby external network configuration failed", e);
        }
    }

    @Override
    public void pushExternalMessage(String message) throws IOException {
        try {
            RgssCrubyNativeBridge.pushExternalMessage(message);
            // Marks checkpoints unsafe only after the bridge took the message.
            externalCheckpointUnsafe = true;
        } catch (Throwable e) {
            throw asIoException("CRuby external message delivery failed", e);
        }
    }

    @Override
    public List<String> drainExternalMessages() {
        return List.of(RgssCrubyNativeBridge.drainExternalMessages());
    }

    /**
     * Resets everything tied to one checkpoint session: closes tracking, ensures Save exists,
     * clears cache-file and audio bookkeeping, clears external flags and the provider latch, and
     * draws a new random seed that a restore then overwrites.
     */
    private void prepareCheckpointSession() throws IOException {
        closeInputTracking();
        Files.createDirectories(root.resolve("Save"));
        projectBootCacheFiles.clear();
        audioPlaybackState = new RgssAudioPlaybackState();
        restoredAudioCommands = List.of();
        // Recorded only when tracking, in the three-part form that runtimeVersionParts requires.
        runtimeVersion = stateTracking ? currentRuntimeVersion() : "";
        externalNetworkConnected = false;
        externalCheckpointUnsafe = false;
        checkpointProviderAvailable = false;
        checkpointProviderReason =
                "the project does not expose a compatible Ruby save provider";
        sessionSeed = ThreadLocalRandom.current().nextLong();
        rollingCheckpoint = null;
        rollingBaseFrame = 0L;
    }

    private void initializeInputTracking(Path saveRoot) throws IOException {
        // Does nothing when tracking is off, leaving the journal and baseline null.
        if (!stateTracking) return;
        Path workRoot = ensureStateWorkRoot();
        sessionBaselineSave = RgssStateFiles.snapshot(saveRoot, workRoot,
                "rpgmstate-session-save-");
        inputJournal = new RgssInputJournal(workRoot);
        rollingCheckpoint = null;
        rollingBaseFrame = 0L;
        rollingBaseSave = null;
    }

    private void closeInputTracking() {
        RgssInputJournal journal = inputJournal;
        inputJournal = null;
        if (journal != null) {
            try {
                journal.close();
            } catch (IOException ignored) {
                // Close failures are ignored; the tracked save snapshots are deleted below.
            }
        }
        // Both save copies and the rolling checkpoint are dropped together, so a later capture
        // cannot reference deleted files.
        RgssStateFiles.deleteTree(sessionBaselineSave);
        RgssStateFiles.deleteTree(rollingBaseSave);
        sessionBaselineSave = null;
        rollingBaseSave = null;
        rollingCheckpoint = null;
        rollingBaseFrame = 0L;
    }

    private static String currentRuntimeVersion() {
        // Three '|' parts: CRuby version, os.arch and the checkpoint format tag; a restore
        // requires the first and last to match, while the middle decides whether the saved boot
        // cache is installed.
        return RgssCrubyNativeBridge.version() + "|"
                + System.getProperty("os.arch", "unknown")
                + "|rgss-checkpoint-v3.6";
    }

    private Path ensureStateWorkRoot() throws IOException {
        // With a cache root, states live under its states directory, which is pruned once per
        // instance; otherwise a new temporary directory is created.
        if (stateWorkRoot != null) return stateWorkRoot;
        if (cacheRoot != null) {
            stateWorkRoot = cacheRoot.resolve("states");
            Files.createDirectories(stateWorkRoot);
            pruneStateWorkRoot(stateWorkRoot);
        } else {
            stateWorkRoot = Files.createTempDirectory("nelkano-rgss-states-");
        }
        return stateWorkRoot;
    }

    private static void pruneStateWorkRoot(Path root) {
        // 24*60*60*1000 = 86,400,000 ms; entries last modified before that cutoff are deleted, and
        // entries whose time cannot be read are kept.
        long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        try (java.util.stream.Stream<Path> entries = Files.list(root)) {
            entries.filter(entry -> {
                        try {
                            return Files.getLastModifiedTime(entry).toMillis() < cutoff;
                        } catch (IOException ignored) {
                            return false;
                        }
                    })
                    .forEach(RgssStateFiles::deleteTree);
        } catch (IOException ignored) {
            // Startup remains usable if the cache directory cannot be enumerated.
        }
    }

    private byte[] captureRubyCheckpoint() {
        // The Ruby side packs the checkpoint with m0, Base64 without line breaks, which the basic
        // Java decoder reads.
        String encoded = RgssCrubyNativeBridge.evaluate(
                "[NelkanoRgssCheckpoint.capture].pack('m0')", "(rpgmstate-capture)");
        return Base64.getDecoder().decode(encoded);
    }

    /**
     * Null or empty means the current scene allows a direct checkpoint; with any non-empty reason
     * capture falls back to the journal path even when the provider is available.
     */
    static boolean shouldCaptureDirect(boolean providerAvailable, String currentSceneReason) {
        return providerAvailable
                && (currentSceneReason == null || currentSceneReason.isEmpty());
    }

    /**
     * Rebuilds tracking so later captures build on this restore: a new baseline save and, for a
     * non-empty checkpoint, a rolling base save with its frame. The journal is seeded with the
     * restored inputs, so it covers the frames from that base onward.
     */
    private void restoreInputTracking(
            RgssCheckpointStateFormat.StateData data, byte[] checkpoint) throws IOException {
        closeInputTracking();
        Path workRoot = ensureStateWorkRoot();
        sessionBaselineSave = RgssStateFiles.snapshot(data.saveRoot(), workRoot,
                "rpgmstate-restored-session-save-");
        if (checkpoint.length > 0) {
            rollingBaseSave = RgssStateFiles.snapshot(data.saveRoot(), workRoot,
                    "rpgmstate-restored-base-save-");
            rollingCheckpoint = checkpoint.clone();
            rollingBaseFrame = data.baseFrame();
        }
        inputJournal = new RgssInputJournal(workRoot);
        inputJournal.seed(data.inputs());
    }

    private byte[] currentFrameHash() {
        RgssFrameSnapshot current = snapshot;
        if (current == null) throw new IllegalStateException("RGSS frame is unavailable");
        // Hashes the viewport size together with the pixels of the published snapshot.
        return RgssStateHashes.frame(current.viewportWidth(), current.viewportHeight(),
                current.argbPixels());
    }

    private String currentSceneSignature() {
        return RgssCrubyNativeBridge.evaluate(
                "NelkanoRgssCheckpoint.scene_signature", "(rpgmstate-scene-signature)");
    }

    /**
     * Validates the state, tears down the session and reboots with the saved seed and a copy of
     * its saves, applies the Ruby checkpoint if present, replays the input runs to the target
     * frame and compares the scene signature. It then points the host back at the live Save
     * directory and rebuilds tracking.
     */
    private void restoreCheckpointState(InputStream input, RgssStateRestoreObserver rawObserver)
            throws IOException {
        RgssStateRestoreObserver observer = rawObserver;
        // Each guard below rejects the restore while the current session is still untouched.
        if (!stateTracking) {
            throw new IOException("This session uses the game's native saves only");
        }
        requireLoaded();
        if (externalNetworkConnected || externalCheckpointUnsafe) {
            throw new IOException("RPGMState is unavailable during an external session");
        }
        if (persistentCache == null) {
            throw new IOException("RPGMState requires a configured cache directory");
        }
        Path workRoot = ensureStateWorkRoot();
        observer.onPhase(RgssStateRestorePhase.VALIDATING);
        // StateData is closed when this block ends, so its saves are copied into immutableSave
        // before booting from them.
        try (RgssCheckpointStateFormat.StateData state =
                RgssCheckpointStateFormat.read(input, workRoot)) {
            if (observer.isCancelled()) throw new IOException("RPGMState restoration cancelled");
            // True only when the architecture part matches; only then is the boot cache stored in
            // the state installed into the persistent cache.
            boolean bootCacheUpdated = validateCheckpointState(state);
            if (bootCacheUpdated) persistentCache.install(state.bootRoot());
            Path immutableSave = RgssStateFiles.snapshot(state.saveRoot(), workRoot,
                    "rpgmstate-shadow-save-");
            // Records whether close() ran: before it a failure leaves the old session untouched,
            // after it recovery reboots a fresh live session.
            boolean activeSessionDestroyed = false;

            try {
                observer.onPhase(RgssStateRestorePhase.PREPARING_BOOT);
                close();
                activeSessionDestroyed = true;
                prepareCheckpointSession();
                sessionSeed = state.sessionSeed();
                activeSaveRoot = immutableSave;
                // An empty checkpoint means the state starts from a fresh boot and needs only
                // input replay.
                byte[] pre = state.checkpoint();
                pendingCheckpointEncoded = pre.length == 0 ? null
                        : Base64.getEncoder().encodeToString(pre);
                observer.onPhase(RgssStateRestorePhase.LOADING_SCRIPTS);
                bootConfiguredSession();
                // Discard audio queued during boot.
                drainAudio();

                if (pre.length > 0) {
                    // The Ruby checkpoint is applied only after the project's Main section has
                    // started.
                    advanceCheckpointBootToMain(observer);
                    observer.onPhase(RgssStateRestorePhase.LOADING_CHECKPOINT);
                    if (observer.isCancelled()) {
                        throw new IOException("RPGMState restoration cancelled");
                    }
                    // Replace the boot fiber with a scene loop once the checkpoint is restored.
                    RgssCrubyNativeBridge.destroyFiber(fiberHandle);
                    fiberHandle = 0L;
                    RgssCrubyNativeBridge.evaluate(
                            "NelkanoRgssCheckpoint.restore_pending",
                            "(rpgmstate-load)");
                    // The replacement fiber loops $scene.main until $scene is nil and is resumed
                    // once to reach its first frame.
                    fiberHandle = RgssCrubyNativeBridge.createFiber(
                            "$scene.main until $scene.nil?",
                            "(rpgmstate-scene-loop)");
                    RgssCrubyNativeBridge.applyInput(new int[0], "");
                    if (!RgssCrubyNativeBridge.resumeFiber(fiberHandle)) {
                        throw new IOException(
                                "RPGMState Scene_Map terminated before Graphics.update");
                    }
                }
                // The frame count restarts at the saved base before replay.
                frameCount = Math.toIntExact(state.baseFrame());
                // Discard audio queued before the recorded frames are replayed.
                drainAudio();

                // Replay the recorded input runs from the base frame to the target frame.
                observer.onPhase(RgssStateRestorePhase.RESTORING_SCENE);
                long replayed = 0L;
                // Each run repeats one input snapshot for its frame count; audio from replayed
                // frames is drained and dropped, since audioPlaybackState is replaced from the
                // state afterwards.
                for (RgssInputJournal.InputRun run : state.inputs()) {
                    RgssInputSnapshot input2 = run.snapshot();
                    for (int frame = 0; frame < run.frames(); frame++) {
                        if (observer.isCancelled()) {
                            throw new IOException("RPGMState restoration cancelled");
                        }
                        resumeFrameNative(input2.pressed(), input2.extendedPressed(),
                                input2.text(), false, false);
                        drainAudio();
                        replayed++;
                    }
                }
                // Base 100 and target 130 require the runs to total exactly 30 frames.
                if (replayed != state.targetFrame() - state.baseFrame()) {
                    throw new IOException("RPGMState scene delta ended at the wrong frame");
                }
                captureFrame(false);
                // A different scene signature aborts the restore through the catch below.
                validateRestoredState(state.sceneSignature(),
                        currentSceneSignature(), state.frameHash(), currentFrameHash());

                // The host moves to the real Save directory so saves written after the restore
                // reach the project rather than the temporary copy deleted below.
                Path liveSave = root.resolve("Save");
                Files.createDirectories(liveSave);
                activeSaveRoot = liveSave;
                RgssCrubyNativeBridge.configureProject(
                        root.toString(), liveSave.toString(),
                        root.getFileName().toString(), width, height);
                configureProjectReadOverlaysInHost();
                configureRtpRootsInHost();
                audioPlaybackState = state.audio();
                // Queued so the next drainAudio reports them after any newly drained commands.
                restoredAudioCommands = audioPlaybackState.resumeCommands();
                pendingCheckpointEncoded = null;
                externalCheckpointUnsafe = false;
                // The target frame becomes the live count, and the rebuilt tracking makes later
                // captures relative to this state.
                frameCount = Math.toIntExact(state.targetFrame());
                restoreInputTracking(state, pre);
                observer.onPhase(RgssStateRestorePhase.RENDERING);
                captureFrame(false);
                RgssStateFiles.deleteTree(immutableSave);
            } catch (Throwable e) {
                RgssStateFiles.deleteTree(immutableSave);
                // Recovery runs whenever the old session was already closed; recovery errors are
                // added as suppressed exceptions of the original.
                if (activeSessionDestroyed) recoverAfterFailedRestore(e);
                if (e instanceof IOException io) throw io;
                throw asIoException("RPGMState restoration failed", e);
            }
        }
    }

    private void advanceCheckpointBootToMain(RgssStateRestoreObserver observer)
            throws IOException {
        // Reads Input::C's numeric value from Ruby for the confirm press. A press is sent only on
        // the second consecutive frame with a selectable window, so windows visible on frames 1-3
        // get one press on frame 2, and a new press needs the window to disappear first.
        int confirm = Integer.parseInt(RgssCrubyNativeBridge.evaluate(
                "Input::C", "(rpgmstate-pre-main-confirm-button)"));
        int frames = 0;
        int requiredSelectionFrames = 0;
        while (!Boolean.parseBoolean(RgssCrubyNativeBridge.evaluate(
                "NelkanoRgssHost.project_main_started?", "(rpgmstate-pre-main-check)"))) {
            if (observer.isCancelled()) throw new IOException("RPGMState restoration cancelled");
            // The check precedes the increment, so at most 600 frames run before the limit throws.
            if (frames++ >= MAX_CHECKPOINT_PRE_MAIN_FRAMES) {
                throw new IOException(
                        "RPGMState startup requires input before the project Main section");
            }
            // A selectable window is any visible Window object that answers index and is not
            // disposed.
            boolean selection = Boolean.parseBoolean(RgssCrubyNativeBridge.evaluate(
                    "defined?(Window) && ObjectSpace.each_object(Window).any? { |object| object.respond_to?(:index) && object.visible && (!object.respond_to?(:disposed?) || !object.disposed?) }",
                    "(rpgmstate-pre-main-selection)"));
            requiredSelectionFrames = selection ? requiredSelectionFrames + 1 : 0;
            resumeFrameNative(requiredSelectionFrames == 2
                    ? Set.of(confirm) : Set.of(),
                    Set.of(), "", false, false);
            drainAudio();
        }
    }

    private boolean validateCheckpointState(
            RgssCheckpointStateFormat.StateData state) throws IOException {
        if (projectIdentity.isEmpty()) projectIdentity = RgssProjectIdentity.compute(root);
        if (!projectIdentity.equals(state.projectIdentity())) {
            throw new IOException("RPGMState belongs to a different or modified project");
        }
        // Guards the later toIntExact conversions of the target frame.
        if (state.targetFrame() > Integer.MAX_VALUE) {
            throw new IOException("RPGMState frame is too large");
        }
        return validateRuntimeCompatibility(currentRuntimeVersion(), state.runtimeVersion());
    }

    static boolean validateRuntimeCompatibility(
            String currentRuntime, String savedRuntime) throws IOException {
        // Parts are CRuby version, architecture and format tag: version or tag mismatches throw,
        // and a matching version and tag on another architecture returns false.
        String[] current = runtimeVersionParts(currentRuntime);
        String[] saved = runtimeVersionParts(savedRuntime);
        if (!current[0].equals(saved[0])) {
            throw new IOException("RPGMState CRuby version is incompatible");
        }
        if (!current[2].equals(saved[2])) {
            throw new IOException("RPGMState host version is incompatible");
        }
        return current[1].equals(saved[1]);
    }

    private static String[] runtimeVersionParts(String runtime) throws IOException {
        // The -1 limit keeps trailing empty parts, so a|b| splits into three parts and fails the
        // empty check.
        String[] parts = runtime == null ? new String[0] : runtime.split("\\|", -1);
        if (parts.length != 3 || parts[0].isEmpty()
                || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new IOException("RPGMState runtime metadata is invalid");
        }
        return parts;
    }

    static boolean validateRestoredState(
            String expectedScene, String actualScene,
            byte[] expectedFrameHash, byte[] actualFrameHash) throws IOException {
        // Scene mismatch throws; the return only reports whether the frame hashes are equal.
        if (!Objects.equals(expectedScene, actualScene)) {
            throw new IOException("RPGMState scene restoration diverged");
        }
        return Arrays.equals(expectedFrameHash, actualFrameHash);
    }

    /**
     * Rebuilds the normal live session after a failed restore. Recovery failures
     * are attached to the original error as suppressed exceptions.
     */
    private void recoverAfterFailedRestore(Throwable primary) {
        // Repeats the ordinary boot steps from the live Save directory, with a new seed and
        // baseline save.
        try {
            close();
            prepareCheckpointSession();
            Path save = root.resolve("Save");
            activeSaveRoot = save;
            pendingCheckpointEncoded = null;
            initializeInputTracking(save);
            bootConfiguredSession();
        } catch (Throwable recovery) {
            primary.addSuppressed(recovery);
        }
    }

    /**
     * Copies the host framebuffer into capturePixels only when its revision differs from
     * frameRevision, then swaps buffers so framePixels holds the newest frame and the older array
     * is reused for the next copy.
     */
    private void captureFrame(boolean refreshDimensions) {
        if (refreshDimensions || !dimensionsKnown) refreshFrameDimensions();
        // multiplyExact throws on overflow instead of allocating a wrongly sized array.
        int pixelCount = Math.multiplyExact(width, height);
        if (framePixels == null || framePixels.length != pixelCount) {
            framePixels = new int[pixelCount];
            capturePixels = new int[pixelCount];
            frameRevision = -1L;
        }
        long revision = RgssCrubyNativeBridge.copyFrameArgbIfChanged(
                capturePixels, frameRevision);
        // A revision of -2 or below reports a size mismatch with the needed pixel count encoded as
        // -(count + 2): an 800x600 frame (480000 pixels) comes back as -480002.
        if (revision <= -2L) {
            refreshFrameDimensions();
            pixelCount = Math.multiplyExact(width, height);
            int requested = Math.toIntExact((-revision) - 2L);
            // The requested size must equal the refreshed dimensions; the copy is retried once
            // into new buffers, and a second mismatch throws below.
            if (requested != pixelCount) {
                throw new IllegalStateException(
                        "RGSS framebuffer size does not match Graphics dimensions");
            }
            framePixels = new int[pixelCount];
            capturePixels = new int[pixelCount];
            frameRevision = -1L;
            revision = RgssCrubyNativeBridge.copyFrameArgbIfChanged(capturePixels, -1L);
        }
        if (revision <= -2L) {
            throw new IllegalStateException(
                    "RGSS framebuffer size does not match Graphics dimensions");
        }
        // With an unchanged revision nothing is swapped and the snapshot keeps the same pixel
        // array.
        if (revision != frameRevision) {
            int[] previous = framePixels;
            framePixels = capturePixels;
            capturePixels = previous;
            frameRevision = revision;
        }
        // A new snapshot is built every time so its frame count stays current.
        snapshot = new CrubyRgssFrameSnapshot(
                width, height, framePixels, frameCount, frameRevision);
    }

    private void refreshFrameDimensions() {
        // Expects WIDTHxHEIGHT, e.g. 640x480; limit 2 leaves any further x in the height, where
        // parseInt rejects it.
        String native_ = RgssCrubyNativeBridge.evaluate(
                "NelkanoRgssHost.frame_dimensions.join('x')", "(rgss-frame-dimensions)");
        String[] parsed = native_.split("x", 2);
        if (parsed.length != 2) {
            throw new IllegalStateException("Invalid RGSS frame dimensions: " + native_);
        }
        width = Integer.parseInt(parsed[0]);
        height = Integer.parseInt(parsed[1]);
        dimensionsKnown = true;
    }

    /** Compiles one script section through the optional disk-backed cache. */
    private void evaluateScript(String source, String label) {
        // Without a cache the source is evaluated directly; with one, the entry path and key go to
        // evaluateCached and the path is kept for checkpoints.
        RgssPersistentCache cache = persistentCache;
        if (cache == null) {
            RgssCrubyNativeBridge.evaluate(source, label);
            return;
        }
        RgssPersistentCache.Entry entry = cache.script(label, source);
        RgssCrubyNativeBridge.evaluateCached(source, label, entry.path().toString(), entry.key());
        projectBootCacheFiles.add(entry.path());
    }

    /**
     * Registers one normalized project section, with a persistent cache entry
     * when a cache is configured.
     */
    private void appendNormalizedProjectFrameSection(String source, String label) {
        RgssPersistentCache cache = persistentCache;
        // Empty strings stand for no cache path and key when caching is off.
        RgssPersistentCache.Entry entry = cache == null ? null : cache.script(label, source);
        RgssCrubyNativeBridge.prepareProjectFrameSection(
                source, label, entry == null ? "" : entry.path().toString(),
                entry == null ? "" : entry.key());
        if (entry != null) projectBootCacheFiles.add(entry.path());
    }

    /**
     * Builds a Ruby expression that decodes back to value, e.g. 'QQ=='.unpack1('m0') for A.
     */
    private static String rubyBase64(String value) {
        return "'" + Base64.getEncoder().encodeToString(
                value.getBytes(StandardCharsets.UTF_8)) + "'.unpack1('m0')";
    }

    /**
     * Publishes {@code $RGSS_SCRIPTS} slots carrying the IDs and names of
     * externally managed scripts, without their sources.
     */
    private void installExternalScriptMetadata(List<RgssScriptEntry> scripts) {
        // Slot 0 gets a placeholder; each entry then fills $RGSS_SCRIPTS[index] with [id, name,
        // nil, nil], with the name Base64-wrapped and index and id appended as written.
        StringBuilder builder = new StringBuilder()
                .append("$RGSS_SCRIPTS=[[0,'external manifest',nil,nil]];");
        Base64.Encoder base64 = Base64.getEncoder();
        for (RgssScriptEntry entry : scripts) {
            String encodedName = base64.encodeToString(
                    entry.name().getBytes(StandardCharsets.UTF_8));
            builder.append("$RGSS_SCRIPTS[").append(entry.index())
                    .append("]=[").append(entry.id()).append(",'")
                    .append(encodedName).append("'.unpack1('m0'),nil,nil];");
        }
        RgssCrubyNativeBridge.evaluate(builder.toString(), "(external-script-manifest)");
    }

    private long createFiber(String source, String label) {
        return RgssCrubyNativeBridge.createFiber(source, label);
    }

    private String[] readFontSubstitutions() throws IOException {
        // A missing config file means no substitutions; comments are stripped first so
        // commented-out pairs are not picked up.
        Path config = root.resolve("mkxp.json");
        if (!Files.isRegularFile(config)) return new String[0];

        String text = stripJsonComments(readUtf8File(config));
        Matcher matcher = FONT_SUBSTITUTION.matcher(text);
        List<String> values = new ArrayList<>();
        while (matcher.find()) values.add(matcher.group(1));
        return values.toArray(new String[0]);
    }

    /** Removes JSONC comments while preserving string contents. */
    private static String stripJsonComments(String text) {
        StringBuilder output = new StringBuilder(text.length());
        int index = 0;
        boolean inString = false;
        boolean escaped = false;

        while (index < text.length()) {
            char value = text.charAt(index);

            if (inString) {
                output.append(value);
                if (escaped) {
                    escaped = false;
                } else if (value == '\\') {
                    escaped = true;
                } else if (value == '"') {
                    inString = false;
                }
                index += 1;
                continue;
            }

            if (value == '"') {
                inString = true;
                output.append(value);
                index += 1;
                continue;
            }

            if (value == '/' && index + 1 < text.length()) {
                char comment = text.charAt(index + 1);

                if (comment == '/') {
                    index += 2;
                    while (index < text.length() && text.charAt(index) != '\n') index += 1;
                    continue;
                }

                if (comment == '*') {
                    index += 2;
                    int end = text.indexOf("*/", index);
                    // An unterminated block comment ends the scan, returning only what was copied
                    // before it.
                    if (end < 0) break;
                    index = end + 2;
                    continue;
                }
            }

            output.append(value);
            index += 1;
        }

        return output.toString();
    }

    /**
     * Configured roots come first, then the system property, or the environment variable when the
     * property is blank, split on the platform path separator; blank items and exact string
     * duplicates are skipped, so on Unix "/a: /b :" adds /a and /b.
     */
    private String[] readRtpRoots() {
        List<String> rtpRoots = new ArrayList<>();
        for (Path root : projectRtpRoots) rtpRoots.add(root.toString());

        String value = System.getProperty("nelkano.rgss.rtpRoots");
        if (value == null || value.isBlank()) {
            value = System.getenv("NELKANO_RGSS_RTP_ROOTS");
        }

        if (value == null || value.isBlank()) return rtpRoots.toArray(new String[0]);

        String separator = Pattern.quote(File.pathSeparator);
        java.util.Arrays.stream(value.split(separator))
                .map(String::trim)
                .filter(item -> !item.isEmpty())
                .forEach(item -> {
                    if (!rtpRoots.contains(item)) rtpRoots.add(item);
                });

        return rtpRoots.toArray(new String[0]);
    }

    private void configureRtpRootsInHost() throws IOException {
        String[] roots = readRtpRoots();
        // The bridge is not called when no roots were found.
        if (roots.length > 0) RgssCrubyNativeBridge.configureRtpRoots(roots);
    }

    /**
     * Collects real paths of the project root, the overlays and the RTP roots as Ruby reports
     * them, one Base64 line each so newlines in paths survive; toRealPath throws for a missing
     * root, which fails the boot.
     */
    private void captureAuthorizedAudioRoots() throws IOException {
        List<Path> roots = new ArrayList<>();
        roots.add(root.toRealPath());
        for (Path overlay : projectReadOverlays) {
            Path real = overlay.toRealPath();
            if (!roots.contains(real)) roots.add(real);
        }
        String encoded = RgssCrubyNativeBridge.evaluate(
                "NelkanoRgssHost.rtp_roots.map { |path| [path.encode(Encoding::UTF_8)].pack('m0') }.join(\"\\n\")",
                "(rgss-audio-roots)");
        if (encoded != null && !encoded.isEmpty()) {
            for (String value : encoded.split("\\n")) {
                Path real = Paths.get(new String(Base64.getDecoder().decode(value),
                        StandardCharsets.UTF_8)).toRealPath();
                if (!roots.contains(real)) roots.add(real);
            }
        }
        authorizedAudioRoots = List.copyOf(roots);
    }

    private static Path findScriptsFile(Path dataDir) throws IOException {
        // Checked in this fixed order; the first regular file wins.
        for (String candidate : List.of("Scripts.rxdata", "Scripts.rvdata", "Scripts.rvdata2")) {
            Path path = dataDir.resolve(candidate);
            if (Files.isRegularFile(path)) return path;
        }
        throw new IOException("RPG Maker project has no scripts archive in " + dataDir);
    }

    private static Path findScriptsFileOrNull(Path dataDir) {
        try {
            return findScriptsFile(dataDir);
        } catch (IOException e) {
            return null;
        }
    }

    private void configureProjectReadOverlaysInHost() throws IOException {
        // An empty list is still sent so the host drops any overlays from an earlier
        // configuration.
        if (projectReadOverlays.isEmpty()) {
            RgssCrubyNativeBridge.evaluate(
                    "NelkanoRgssHost.configure_project_read_overlays([])",
                    "(rgss-project-overlays)");
            return;
        }
        StringBuilder program = new StringBuilder(
                "NelkanoRgssHost.configure_project_read_overlays([");
        // Each path becomes a Base64 literal decoded in Ruby, all inside one array argument.
        for (int index = 0; index < projectReadOverlays.size(); index++) {
            if (index > 0) program.append(',');
            String encoded = Base64.getEncoder().encodeToString(
                    projectReadOverlays.get(index).toString()
                            .getBytes(StandardCharsets.UTF_8));
            program.append('\'').append(encoded).append("'.unpack1('m0')");
        }
        program.append("]) ");
        RgssCrubyNativeBridge.evaluate(program.toString(), "(rgss-project-overlays)");
    }

    private static String readUtf8File(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /**
     * Reads to end of stream in 8 KiB chunks; a zero-length read simply loops again.
     */
    private static byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int read = input.read(buffer);
            if (read < 0) return output.toByteArray();
            if (read > 0) output.write(buffer, 0, read);
        }
    }

    private String scriptFilename(RgssScriptEntry entry) {
        // Produces labels such as Scripts.rxdata[007:Main] for index 7; indexes of 1000 or more
        // print in full.
        return scriptsFile.getFileName() + "[" + String.format("%03d", entry.index())
                + ":" + entry.name() + "]";
    }

    /**
     * Ruby array literal of Base64-wrapped labels in archive order; an empty list gives [].
     */
    private String scriptFilenamesSource(List<RgssScriptEntry> entries) {
        StringBuilder builder = new StringBuilder("[");
        for (RgssScriptEntry entry : entries) {
            if (builder.length() > 1) builder.append(',');
            builder.append(rubyBase64(scriptFilename(entry)));
        }
        return builder.append(']').toString();
    }

    private void requireLoaded() throws IOException {
        if (root == null || scriptsFile == null) {
            throw new IOException("RPG Maker project is not loaded");
        }
    }

    private static IOException asIoException(String prefix, Throwable e) {
        // IOExceptions pass through unchanged; others become "prefix: message" with the cause
        // attached, or just the prefix when the message is blank.
        if (e instanceof IOException io) return io;
        String message = e.getMessage();
        return new IOException(prefix + (message == null || message.isBlank()
                ? "" : ": " + message), e);
    }

    private static RgssAudioCommand.Kind audioKind(String operation) {
        return switch (operation) {
            case "bgm_play" -> RgssAudioCommand.Kind.PLAY_BGM;
            case "bgm_fade" -> RgssAudioCommand.Kind.FADE_BGM;
            case "bgm_stop" -> RgssAudioCommand.Kind.STOP_BGM;
            case "bgs_play" -> RgssAudioCommand.Kind.PLAY_BGS;
            case "bgs_fade" -> RgssAudioCommand.Kind.FADE_BGS;
            case "bgs_stop" -> RgssAudioCommand.Kind.STOP_BGS;
            case "me_play" -> RgssAudioCommand.Kind.PLAY_ME;
            case "me_fade" -> RgssAudioCommand.Kind.FADE_ME;
            case "me_stop" -> RgssAudioCommand.Kind.STOP_ME;
            case "se_play" -> RgssAudioCommand.Kind.PLAY_SE;
            case "se_stop" -> RgssAudioCommand.Kind.STOP_SE;
            // Any other operation string aborts the whole drain.
            default -> throw new IllegalStateException("Unknown RGSS audio command: " + operation);
        };
    }

    private static int parseOrDefault(String value, int defaultValue) {
        // Null or empty gives the default; other non-numeric text throws NumberFormatException.
        if (value == null || value.isEmpty()) return defaultValue;
        return Integer.parseInt(value);
    }

    /**
     * Static and never reset, so after the first successful boot every instance in the process
     * skips host resources.
     */
    private static boolean hostResourcesLoaded;
}
