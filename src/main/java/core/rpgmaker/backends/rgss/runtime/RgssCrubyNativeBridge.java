/*
 * Loads the native CRuby library once, when the class initializes, and exposes its functions as
 * static wrappers. Each wrapper checks the load result, validates its arguments and maps null
 * native results to empty arrays or fixed text. Optional native functions are probed lazily: FMOD
 * audio, direct frame copies, revision-aware copies and script archives. The first call that
 * throws UnsatisfiedLinkError records false in a volatile Boolean cache, so later calls take the
 * Java fallback or empty result without retrying. Fiber handles are opaque longs passed between
 * createFiber, resumeFiber and destroyFiber, and zero means no handle.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

/**
 * JNI entry point to the CRuby interpreter in the rgss_cruby_android library,
 * or in the absolute library path given by nelkano.rgss.nativeLibrary.
 */
public final class RgssCrubyNativeBridge {
    /**
     * Shared zero-length results are returned in place of null native arrays and empty input, so
     * callers can iterate without null checks.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    private static final String[] EMPTY_STRINGS = new String[0];
    /**
     * These are tri-state probe caches. Null means not yet tried, TRUE means the native symbol
     * worked, and FALSE means a call threw UnsatisfiedLinkError. volatile makes a recorded result
     * visible to other threads.
     */
    private static volatile Boolean FMOD_AUDIO_SUPPORTED;
    private static volatile Boolean COPY_FRAME_SUPPORTED;
    private static volatile Boolean COPY_FRAME_REVISION_SUPPORTED;
    private static volatile Boolean SCRIPT_ARCHIVE_SUPPORTED;

    /**
     * Set once by the static initializer. Most wrappers enforce it through requireAvailable and
     * throw. The FMOD methods and destroyFiber test it directly and quietly return 0, false, empty
     * or nothing instead.
     */
    private static final boolean AVAILABLE;
    private static final String LOAD_ERROR;
    static {
        boolean ok;
        String error;
        try {
            // With no property set, the library is found by name on the platform library path.
            // Otherwise the property must be an absolute path. A relative one raises the same
            // error type as a failed load, so it is recorded in LOAD_ERROR instead of escaping the
            // initializer.
            String host = System.getProperty("nelkano.rgss.nativeLibrary");
            if (host == null) System.loadLibrary("rgss_cruby_android");
            else {
                Path hostPath = Path.of(host);
                if (!hostPath.isAbsolute()) throw new UnsatisfiedLinkError("RGSS host library must be absolute");
                System.load(hostPath.toString());
            }
            ok = true;
            error = "";
        } catch (UnsatisfiedLinkError failure) {
            ok = false;
            // Some link errors carry no message, so the error's simple class name keeps LOAD_ERROR
            // non-empty after a failure.
            error = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
        }
        AVAILABLE = ok;
        LOAD_ERROR = error;
    }

    private RgssCrubyNativeBridge() { }

    /** True when the CRuby library loaded. */
    public static boolean isAvailable() { return AVAILABLE; }

    /** Load failure description when {@link #isAvailable()} is false. */
    public static String loadError() { return LOAD_ERROR; }

    /** Whether the loaded library reports FMOD audio support; the probe result is cached. */
    public static boolean supportsFmodAudio() {
        // A cached FALSE returns before any native call, while null falls through to a probe.
        if (!AVAILABLE || Boolean.FALSE.equals(FMOD_AUDIO_SUPPORTED)) return false;
        if (Boolean.TRUE.equals(FMOD_AUDIO_SUPPORTED)) return true;
        try {
            // Version 1 or higher counts as support, and a missing symbol is treated like an
            // unsupported version.
            FMOD_AUDIO_SUPPORTED = nativeFmodAudioVersion() >= 1;
        } catch (UnsatisfiedLinkError ignored) { FMOD_AUDIO_SUPPORTED = false; }
        return Boolean.TRUE.equals(FMOD_AUDIO_SUPPORTED);
    }

    /**
     * Returns 0 instead of throwing when the feature is unsupported, including when the library
     * failed to load.
     */
    public static long fmodAudioGeneration() { return supportsFmodAudio() ? nativeFmodAudioGeneration() : 0; }

    public static boolean fmodAudioActive(long handle) { return supportsFmodAudio() && nativeFmodAudioActive(handle); }

    /** Pulls 1..4096 PCM frames; empty when FMOD audio is unsupported. */
    public static byte[] readFmodAudioPcm(long handle, int frames) {
        // The range check runs before the support check, so an out-of-range count throws even
        // without FMOD support. For example, 0 and 4097 throw, while 1 and 4096 pass.
        if (frames < 1 || frames > 4096)
            throw new IllegalArgumentException("PCM pull must contain 1..4096 frames");
        return supportsFmodAudio() ? nativeReadFmodAudioPcm(handle, frames) : EMPTY_BYTES;
    }

    public static void closeFmodAudio(long handle) {
        // A zero handle is skipped, so closing an unset handle does nothing.
        if (handle != 0 && supportsFmodAudio()) nativeCloseFmodAudio(handle);
    }

    private static native int nativeFmodAudioVersion();
    private static native long nativeFmodAudioGeneration();
    private static native boolean nativeFmodAudioActive(long handle);
    private static native byte[] nativeReadFmodAudioPcm(long handle, int frames);
    private static native void nativeCloseFmodAudio(long handle);
    private static native void nativeAdvanceTime(double seconds);
    private static native void nativeAdvanceFrameTime();
    private static native int[] nativeFrameArgb();
    private static native int nativeCopyFrameArgb(int[] target);
    private static native long nativeCopyFrameArgbIfChanged(int[] target, long seenRevision);
    private static native boolean nativeTextInputActive();
    private static native void nativeConfigureFontSubstitutions(String[] substitutions);
    private static native void nativeConfigureRtpRoots(String[] roots);
    private static native String[] nativeDrainAudio();
    private static native String[] nativeDrainMovies();
    private static native void nativeCompleteMovie(long playbackId, boolean completed);
    private static native String[] nativeDrainTrace();
    private static native String[] nativeDrainLaunchRequests();
    private static native void nativeConfigureExternalNetwork(boolean enabled, boolean allowLoopback, String baseUrl, String proxy, String certificates);
    private static native void nativePushExternalMessage(String json);
    private static native String[] nativeDrainExternalMessages();
    private static native String nativeDiagnostics();
    private static native long[] nativePerformanceCounters();

    private static native String nativeEvaluate(String source, String fileName);
    private static native String nativeEvaluateCached(String source, String preamble,
                                                      String cacheKey, String sourceName);
    private static native void nativePrepareProjectFrameSection(String source, String preamble,
                                                                String cacheRoot, String cacheKey);
    private static native void nativeConfigureScriptCache(String root);
    private static native void nativeConfigureProject(String projectRoot, String systemTag,
                                                      String cacheRoot, int screenWidth,
                                                      int screenHeight);
    private static native void nativeResetProjectState();
    private static native void nativeLoadProjectScriptArchive(byte[] projectRoot, byte[] archive,
                                                             byte[][] scriptNames);
    private static native void nativeBeginProjectSession();
    private static native void nativeFinishProjectSession();

    public static String version() {
        requireAvailable();
        return nativeVersion();
    }

    private static native String nativeVersion();

    /** Evaluates Ruby source, named "(rgss)" when no file name is given. */
    public static String evaluate(String source, String fileName) {
        requireAvailable();
        if (source == null) throw new IllegalArgumentException("source must not be null");
        // Null and empty file names both map to the default name.
        return nativeEvaluate(source, fileName == null || fileName.isEmpty() ? "(rgss)" : fileName);
    }

    /** Evaluates source with an optional preamble under the given cache key. */
    public static String evaluateCached(String source, String preamble, String cacheKey, String sourceName) {
        requireAvailable();
        if (source == null || cacheKey == null || sourceName == null) throw new IllegalArgumentException("cached evaluation arguments are required");
        // A null preamble becomes an empty string. The other three arguments must be non-null, but
        // empty strings pass through.
        return nativeEvaluateCached(source, safe(preamble), cacheKey, sourceName);
    }

    /** Prepares the project frame section from source and an optional preamble. */
    public static void prepareProjectFrameSection(String source, String preamble, String cacheRoot, String cacheKey) {
        requireAvailable();
        if (source == null) throw new IllegalArgumentException("project source is required");
        // cacheRoot and cacheKey may be empty but not null, while a null preamble is sent as an
        // empty string.
        if (cacheRoot == null || cacheKey == null) throw new IllegalArgumentException("project cache arguments are required");
        nativePrepareProjectFrameSection(source, safe(preamble), cacheRoot, cacheKey);
    }

    public static void configureScriptCache(String root) {
        // An empty root is rejected here, unlike cacheRoot in configureProject, which turns null
        // into an empty string.
        requireAvailable(); if (root == null || root.isEmpty()) throw new IllegalArgumentException("script cache root is required"); nativeConfigureScriptCache(root);
    }

    public static void configureProject(String projectRoot, String systemTag, String cacheRoot, int width, int height) {
        // A null cacheRoot is sent as an empty string, and width and height are passed on without
        // range checks.
        requireAvailable(); if (projectRoot == null || systemTag == null) throw new IllegalArgumentException("project and save roots are required"); nativeConfigureProject(projectRoot, systemTag, cacheRoot == null ? "" : cacheRoot, width, height);
    }

    public static void resetProjectState() { requireAvailable(); nativeResetProjectState(); }
    public static void beginProjectSession() { requireAvailable(); nativeBeginProjectSession(); }
    public static void finishProjectSession() { requireAvailable(); nativeFinishProjectSession(); }

    /** Passes the script archive to the runtime; false when the library lacks archive support. */
    public static boolean loadProjectScriptArchive(String projectRoot, byte[] archive, String[] scriptNames) {
        requireAvailable(); if (projectRoot == null || archive == null || scriptNames == null) throw new IllegalArgumentException("Script archive arguments are required");
        // Once a link failure has been recorded, returns false before converting any names.
        if (Boolean.FALSE.equals(SCRIPT_ARCHIVE_SUPPORTED)) return false;
        // Names are sent as UTF-8 byte arrays in the given order. A null element throws
        // NullPointerException here, before any native call.
        byte[][] names = new byte[scriptNames.length][]; for (int i = 0; i < names.length; i++) names[i] = scriptNames[i].getBytes(StandardCharsets.UTF_8);
        // A successful call records support. An UnsatisfiedLinkError records its absence and
        // reports false rather than throwing, so later calls return false at once. Other
        // exceptions propagate and leave the cache unchanged.
        try { nativeLoadProjectScriptArchive(projectRoot.getBytes(StandardCharsets.UTF_8), archive, names); SCRIPT_ARCHIVE_SUPPORTED = true; return true; }
        catch (UnsatisfiedLinkError ignored) { SCRIPT_ARCHIVE_SUPPORTED = false; return false; }
    }

    /** Creates a Fiber running the given Ruby source and returns its handle. */
    public static long createFiber(String source, String name) {
        requireAvailable();
        if (source == null) throw new IllegalArgumentException("Fiber source is required");
        // A null or empty name becomes the default name. A zero handle from native is turned into
        // an exception, so callers never get the value that resumeFiber rejects and destroyFiber
        // ignores.
        long handle = nativeCreateFiber(source, name == null || name.isEmpty() ? "(rgss-main)" : name);
        if (handle == 0) throw new IllegalStateException("CRuby returned no Fiber handle");
        return handle;
    }

    private static native long nativeCreateFiber(String source, String name);

    /** Resumes a Fiber; true when the runtime reports status 1. */
    public static boolean resumeFiber(long handle) {
        requireAvailable();
        if (handle == 0) throw new IllegalArgumentException("Fiber handle is required");
        // Every status other than 1 maps to false, and no other status is told apart here.
        return nativeResumeFiber(handle) == 1;
    }

    private static native int nativeResumeFiber(long handle);

    /**
     * Uses the whole array as the button count. A null array gives count 0, which the full
     * overload accepts.
     */
    public static void applyInput(int[] digits, String text) { applyInput(digits, digits == null ? 0 : digits.length, text); }
    /**
     * This overload sends no named symbols.
     */
    public static void applyInput(int[] digits, int count, String text) { applyInput(digits, count, Collections.EMPTY_SET, text); }
    public static void applyInput(int[] digits, int count, Set<String> names, String text) {
        requireAvailable();
        // A null array is replaced with an empty one, so only count 0 then passes the range check
        // below.
        if (digits == null) digits = new int[0];
        if (count < 0 || count > digits.length) throw new IllegalArgumentException("invalid input button count");
        // The set is copied to an array in its iteration order, and a null or empty set sends the
        // shared empty array.
        String[] symbols = names == null || names.isEmpty() ? EMPTY_STRINGS : names.toArray(EMPTY_STRINGS);
        // Text is sent as UTF-8 bytes, and null and empty both send zero bytes.
        nativeApplyInput(digits, count, symbols, text == null || text.isEmpty() ? EMPTY_BYTES : text.getBytes(StandardCharsets.UTF_8));
    }
    private static native void nativeApplyInput(int[] digits, int count, String[] names, byte[] text);
    public static boolean textInputActive() { requireAvailable(); return nativeTextInputActive(); }
    public static void configureFontSubstitutions(String[] substitutions) { requireAvailable(); nativeConfigureFontSubstitutions(substitutions == null ? new String[0] : substitutions); }
    public static void configureRtpRoots(String[] roots) { requireAvailable(); nativeConfigureRtpRoots(roots == null ? new String[0] : roots); }

    public static void advanceTime(double seconds) {
        // NaN, infinities and negative deltas are rejected, while 0 is allowed.
        requireAvailable(); if (!Double.isFinite(seconds) || seconds < 0) throw new IllegalArgumentException("time delta must be finite and non-negative");
        nativeAdvanceTime(seconds);
    }
    public static void advanceFrameTime() { requireAvailable(); nativeAdvanceFrameTime(); }

    public static int[] frameArgb() {
        requireAvailable();
        int[] pixels = nativeFrameArgb();
        // A null framebuffer is reported as an error, so this never returns null.
        if (pixels == null) throw new IllegalStateException("CRuby returned no RGSS framebuffer");
        return pixels;
    }

    /**
     * Copies the current frame into pixels. Negative results contain
     * -requiredArea when the target is too small.
     */
    public static int copyFrameArgb(int[] pixels) {
        requireAvailable();
        if (pixels == null || pixels.length == 0) throw new IllegalArgumentException("framebuffer target is required");
        // The native direct copy is tried unless an earlier call found it missing. Its result,
        // including any negative size signal, is returned unchanged.
        if (!Boolean.FALSE.equals(COPY_FRAME_SUPPORTED)) {
            try {
                int written = nativeCopyFrameArgb(pixels); COPY_FRAME_SUPPORTED = true; return written;
            } catch (UnsatisfiedLinkError ignored) { COPY_FRAME_SUPPORTED = false; }
        }
        // The fallback fetches a whole new frame and copies it. For example, a 1000-pixel frame
        // into a 900-int target returns -1000 and copies nothing. A 1200-int target gets its first
        // 1000 entries overwritten and the last 200 left as they were.
        int[] frame = frameArgb();
        if (frame.length > pixels.length) return -frame.length;
        System.arraycopy(frame, 0, pixels, 0, frame.length);
        return frame.length;
    }

    /**
     * Copies the frame if it changed since seenRevision. Without native support
     * it always copies and returns seenRevision + 1, or -requiredArea - 2 when
     * the target is too small.
     */
    public static long copyFrameArgbIfChanged(int[] pixels, long seenRevision) {
        requireAvailable();
        if (pixels == null || pixels.length == 0) throw new IllegalArgumentException("framebuffer target is required");
        // The revision-aware native copy is preferred while not known to be missing, and its
        // status is returned as is.
        if (!Boolean.FALSE.equals(COPY_FRAME_REVISION_SUPPORTED)) {
            try {
                long status = nativeCopyFrameArgbIfChanged(pixels, seenRevision);
                COPY_FRAME_REVISION_SUPPORTED = true;
                return status;
            } catch (UnsatisfiedLinkError blocked) { COPY_FRAME_REVISION_SUPPORTED = false; }
        }
        int written = copyFrameArgb(pixels);
        // Without revisions, every copy counts as a change. For example, seenRevision 7 returns 8.
        // A required area of 1000 gives -1000 - 2 = -1002.
        return written < 0 ? written - 2L : seenRevision + 1;
    }

    /**
     * Each drain method replaces a null native array with the shared empty array.
     */
    public static String[] drainAudio() {
        requireAvailable(); String[] commands = nativeDrainAudio();
        return commands == null ? EMPTY_STRINGS : commands;
    }
    public static String[] drainMovies() {
        requireAvailable(); String[] commands = nativeDrainMovies();
        return commands == null ? EMPTY_STRINGS : commands;
    }
    public static void completeMovie(long playbackId, boolean completed) {
        requireAvailable();
        // Zero and negative ids are rejected before reaching native.
        if (playbackId <= 0) throw new IllegalArgumentException("movie playback id must be positive");
        nativeCompleteMovie(playbackId, completed);
    }
    public static String[] drainTrace() {
        requireAvailable(); String[] entries = nativeDrainTrace();
        return entries == null ? EMPTY_STRINGS : entries;
    }
    public static String[] drainLaunchRequests() {
        requireAvailable(); String[] values = nativeDrainLaunchRequests();
        return values == null ? EMPTY_STRINGS : values;
    }
    public static void configureExternalNetwork(boolean enabled, boolean permitHttpLoopback, String baseUrl, String proxy, String certificates) {
        // Null strings become empty strings, and both flags pass through unchanged.
        requireAvailable(); nativeConfigureExternalNetwork(enabled, permitHttpLoopback, safe(baseUrl), safe(proxy), safe(certificates));
    }

    /** Pushes one external message to the runtime. */
    public static void pushExternalMessage(String json) {
        requireAvailable();
        if (json == null) throw new IllegalArgumentException("external message must not be null");
        nativePushExternalMessage(json);
    }
    public static String[] drainExternalMessages() { requireAvailable(); String[] values = nativeDrainExternalMessages(); return values == null ? EMPTY_STRINGS : values; }
    /**
     * A null report is replaced by fixed text, so this never returns null.
     */
    public static String diagnostics() { requireAvailable(); String value = nativeDiagnostics(); return value == null ? "diagnostics unavailable" : value; }
    public static long[] performanceCounters() { requireAvailable(); long[] values = nativePerformanceCounters(); return values == null ? new long[0] : values; }

    /**
     * Unlike the other wrappers, this does not throw when the library is missing. It can be called
     * after a failed load, and a zero handle is ignored.
     */
    public static void destroyFiber(long handle) {
        if (AVAILABLE && handle != 0) nativeDestroyFiber(handle);
    }

    private static native void nativeDestroyFiber(long handle);

    /** Runs the built-in CRuby self-test expression. */
    public static String selfTest() {
        // Goes through evaluate, so it throws when the library is missing. A working runtime
        // returns its version string, a colon and 42.
        return evaluate("RUBY_VERSION + ':' + (6 * 7).to_s", "(cruby-self-test)");
    }

    private static void requireAvailable() {
        // The message includes the failure text captured when the class initialized.
        if (!AVAILABLE) throw new IllegalStateException("Ruby runtime unavailable: " + LOAD_ERROR);
    }
    private static String safe(String value) { return value == null ? "" : value; }
}
