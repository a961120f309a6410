/*
 * Packs a runtime checkpoint, its input journal, audio state, save directory and boot cache files
 * into one state file, and unpacks such a file into a temporary directory tree. The layout is an
 * 8-byte magic and an int version, then a zip stream whose first entry is a manifest, then a
 * footer of 8 magic bytes and a SHA-256 digest of everything before it. Capture copies its inputs
 * when created and emits the file from writeTo. read stages the input in a temp file, checks the
 * footer digest over the whole file, and only then parses the zip into a StateData. StateData and
 * Capture each own a directory that their close method deletes.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class RgssCheckpointStateFormat {
    /**
     * Written into each manifest and compared exactly in requireComplete, so a state whose host
     * string differs is rejected even when its container version is 3.
     */
    static final String HOST_VERSION = "rgss-checkpoint-v3.6";

    /**
     * Header that every current state starts with; the v1 and v2 headers below are recognized only
     * to give an obsolete-format message.
     */
    private static final byte[] MAGIC =
            new byte[]{'N', 'R', 'G', 'S', 'S', 'T', '3', 0};
    private static final byte[] LEGACY_V2_MAGIC =
            new byte[]{'N', 'R', 'G', 'S', 'S', 'T', '2', 0};
    private static final byte[] LEGACY_V1_MAGIC =
            new byte[]{'N', 'R', 'G', 'S', 'S', 'T', '1', 0};
    private static final byte[] FOOTER_MAGIC =
            new byte[]{'N', 'R', 'G', 'E', 'N', 'D', '3', 0};
    private static final int VERSION = 3;
    /**
     * Footer length: 8 magic bytes plus a 32-byte SHA-256 digest, so 40 bytes.
     */
    private static final int FOOTER_BYTES = FOOTER_MAGIC.length + 32;
    /**
     * Extraction caps: 512 MiB (536,870,912 bytes) per checkpoint or save file, 64 MiB per boot
     * file, 1 GiB for the whole staged input, and at most 100,000 save files and 100,000 boot
     * files.
     */
    private static final int MAX_SAVE_FILES = 100_000;
    private static final int MAX_BOOT_FILES = 100_000;
    private static final long MAX_CHECKPOINT_BYTES = 512L * 1024L * 1024L;
    private static final long MAX_BOOT_ENTRY_BYTES = 64L * 1024L * 1024L;
    private static final long MAX_STATE_BYTES = 1024L * 1024L * 1024L;

    private RgssCheckpointStateFormat() {
    }

    /**
     * Wraps the arguments in a Capture. The checkpoint, image hash, audio state and boot file list
     * are copied, and the input snapshot is serialized at once. saveBaseline is kept by path and
     * is deleted when the capture is closed.
     */
    static RgssRuntimeStateCapture capture(
            byte[] checkpointBytes,
            long baseFrame,
            long sessionSeed,
            RgssInputJournal.Snapshot inputSnapshot,
            Path saveBaseline,
            RgssAudioPlaybackState audioState,
            String projectIdentity,
            String runtimeVersion,
            String sceneSignature,
            long targetFrame,
            int width,
            int height,
            byte[] imageHash,
            Path bootCacheRoot,
            List<Path> bootCacheFiles
    ) throws IOException {
        return new Capture(
                checkpointBytes,
                baseFrame,
                sessionSeed,
                inputSnapshot,
                saveBaseline,
                audioState,
                projectIdentity,
                runtimeVersion,
                sceneSignature,
                targetFrame,
                width,
                height,
                imageHash,
                bootCacheRoot,
                bootCacheFiles
        );
    }

    /**
     * The stream is first copied to a temp file under stagingRoot, at most 1 GiB, because footer
     * verification needs the file's end and a second full pass. The finally block removes that
     * copy on success and failure alike. The returned StateData owns a separate extraction
     * directory that the caller must close.
     */
    static StateData read(InputStream input, Path stagingRoot) throws IOException {
        if (input == null) throw new IOException("RPGMState input is required");
        Files.createDirectories(stagingRoot);
        Path encrypted = Files.createTempFile(stagingRoot, "rpgmstate-v2-", ".bin");
        try {
            try (OutputStream output = new BufferedOutputStream(Files.newOutputStream(encrypted))) {
                copyLimited(input, output, MAX_STATE_BYTES);
            }
            try (InputStream peek =
                         new BufferedInputStream(Files.newInputStream(encrypted))) {
                byte[] peekMagic = new byte[MAGIC.length];
                // A file shorter than the 8 magic bytes fails here, before any hashing.
                if (peek.read(peekMagic) != peekMagic.length) {
                    throw new IOException("RPGMState is truncated");
                }
                // Legacy headers are tested before the footer check, so old files get the
                // obsolete-format message instead of an integrity failure.
                if (Arrays.equals(peekMagic, LEGACY_V1_MAGIC)
                        || Arrays.equals(peekMagic, LEGACY_V2_MAGIC)) {
                    throw new IOException(
                            "This RPGMState uses an obsolete format; create a new state");
                }
            }
            // Integrity is established before any zip parsing, so readVerified only sees bytes
            // whose digest matches the footer.
            verifyContainer(encrypted);
            return readVerified(encrypted, stagingRoot);
        } finally {
            Files.deleteIfExists(encrypted);
        }
    }

    /**
     * Parses a verified file: it reads the header, then dispatches zip entries by name into a
     * fresh extraction directory. If entry parsing or the completeness check fails,
     * StateData.close deletes that directory before the error is rethrown. An error from closing
     * the raw stream is thrown only if nothing failed earlier; otherwise it is attached to the
     * earlier failure as suppressed.
     */
    private static StateData readVerified(Path encrypted, Path stagingRoot)
            throws IOException {
        DataInputStream rawInput = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(encrypted)));
        Throwable failure = null;
        try {
            byte[] magic = new byte[MAGIC.length];
            rawInput.readFully(magic);
            if (Arrays.equals(magic, LEGACY_V1_MAGIC)
                    || Arrays.equals(magic, LEGACY_V2_MAGIC)) {
                throw new IOException(
                        "This RPGMState uses an obsolete format; create a new state");
            }
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("Not an RPGMState v3 file");
            }
            int version = rawInput.readInt();
            if (version != VERSION) {
                throw new IOException("Unsupported RPGMState version");
            }
            // Boot and save files go into sibling subtrees of one temp directory, so
            // StateData.close removes both at once.
            Path extractionRoot = Files.createTempDirectory(stagingRoot, "rpgmstate-v2-read-");
            StateData stateData = new StateData(
                    extractionRoot,
                    extractionRoot.resolve("boot"),
                    extractionRoot.resolve("save")
            );
            Files.createDirectories(stateData.bootRoot);
            Files.createDirectories(stateData.saveRoot);
            // Directory times are collected here and applied only after every entry has been
            // extracted, because writing files into a directory changes its modification time.
            List<Map.Entry<Path, Long>> directoryTimes = new ArrayList<>();
            int saveCount = 0;
            int bootCount = 0;
            try (ZipInputStream input = new ZipInputStream(rawInput)) {
                ZipEntry entry;
                while ((entry = input.getNextEntry()) != null) {
                    String name = entry.getName();
                    // The manifest must come first: every other branch calls requireManifest,
                    // which relies on targetFrame having left its -1 sentinel.
                    if ("manifest.bin".equals(name)) {
                        readManifest(new DataInputStream(input), stateData);
                    } else if ("checkpoint.bin".equals(name)) {
                        requireManifest(stateData);
                        if (stateData.checkpointBytes != null) {
                            throw new IOException("Duplicate RPGMState checkpoint");
                        }
                        stateData.checkpointBytes =
                                readLimited(input, MAX_CHECKPOINT_BYTES);
                    } else if ("audio.bin".equals(name)) {
                        requireManifest(stateData);
                        if (stateData.audioState != null) {
                            throw new IOException("Duplicate RPGMState audio state");
                        }
                        stateData.audioState =
                                RgssAudioPlaybackState.read(new DataInputStream(input));
                    } else if ("input.bin".equals(name)) {
                        requireManifest(stateData);
                        if (stateData.inputRuns != null) {
                            throw new IOException("Duplicate RPGMState input journal");
                        }
                        // The frame span is passed to readRuns; for example, targetFrame 600 and
                        // baseFrame 450 give 150.
                        stateData.inputRuns = RgssInputJournal.readRuns(
                                input,
                                stateData.targetFrame - stateData.baseFrame
                        );
                    } else if (name.startsWith("boot/") && !entry.isDirectory()) {
                        requireManifest(stateData);
                        bootCount++;
                        if (bootCount > MAX_BOOT_FILES) {
                            throw new IOException("RPGMState contains too many boot cache files");
                        }
                        String relative = name.substring("boot/".length());
                        Path output = RgssStateFiles.safeResolve(stateData.bootRoot, relative);
                        // An existing path means two entries resolved to the same file, which is
                        // rejected instead of overwritten.
                        if (Files.exists(output)) {
                            throw new IOException("Duplicate boot cache path: " + relative);
                        }
                        Files.createDirectories(output.getParent());
                        try (OutputStream stream =
                                     new BufferedOutputStream(Files.newOutputStream(output))) {
                            // Each boot file is capped at 64 MiB; an entry one byte over fails
                            // inside copyLimited.
                            copyLimited(input, stream, MAX_BOOT_ENTRY_BYTES);
                        }
                    } else if (name.startsWith("save/") && entry.isDirectory()) {
                        requireManifest(stateData);
                        String relative = name.substring("save/".length());
                        // The bare save/ entry maps to saveRoot itself, which already exists, so
                        // it is skipped.
                        if (!relative.isEmpty()) {
                            Path directory = RgssStateFiles.safeResolve(stateData.saveRoot, relative);
                            Files.createDirectories(directory);
                            // ZipEntry.getTime returns -1 when no time is stored, and such
                            // directories keep their extraction time.
                            if (entry.getTime() >= 0L) {
                                directoryTimes.add(Map.entry(directory, entry.getTime()));
                            }
                        }
                    } else if (name.startsWith("save/")) {
                        requireManifest(stateData);
                        saveCount++;
                        if (saveCount > MAX_SAVE_FILES) {
                            throw new IOException("RPGMState contains too many save files");
                        }
                        String relative = name.substring("save/".length());
                        Path output = RgssStateFiles.safeResolve(stateData.saveRoot, relative);
                        if (Files.exists(output)) {
                            throw new IOException("Duplicate save path: " + relative);
                        }
                        Files.createDirectories(output.getParent());
                        try (OutputStream stream =
                                     new BufferedOutputStream(Files.newOutputStream(output))) {
                            // Save files share the 512 MiB checkpoint limit.
                            copyLimited(input, stream, MAX_CHECKPOINT_BYTES);
                        }
                        if (entry.getTime() >= 0L) {
                            // The file time is set after its stream is closed, so the write cannot
                            // overwrite it.
                            Files.setLastModifiedTime(output, FileTime.fromMillis(entry.getTime()));
                        }
                    } else if (!entry.isDirectory()) {
                        throw new IOException("Unknown RPGMState section: " + name);
                    }
                    input.closeEntry();
                }
                // Deepest directories first, so creating children does not overwrite parent times.
                directoryTimes.sort(Comparator
                        .comparingInt((Map.Entry<Path, Long> item) ->
                                item.getKey().getNameCount())
                        .reversed());
                for (Map.Entry<Path, Long> item : directoryTimes) {
                    Files.setLastModifiedTime(item.getKey(),
                            FileTime.fromMillis(item.getValue()));
                }
            } catch (Throwable error) {
                stateData.close();
                throw error instanceof IOException
                        ? (IOException) error
                        : new IOException("Could not read RPGMState", error);
            }
            try {
                // Completeness can only be checked after the last entry, since the zip gives no
                // count of the sections it should hold.
                requireComplete(stateData);
            } catch (IOException error) {
                stateData.close();
                throw error;
            }
            return stateData;
        } catch (Throwable error) {
            // Kept so that a failure in rawInput.close is attached as suppressed instead of hiding
            // this error.
            failure = error;
            throw error;
        } finally {
            try {
                rawInput.close();
            } catch (IOException error) {
                if (failure == null) throw error;
                failure.addSuppressed(error);
            }
        }
    }

    /**
     * Field order must mirror writeManifest: three longs, two ints, four length-prefixed strings,
     * then the hash length and hash bytes. Validation runs before the hash array is allocated. It
     * rejects negative frames, baseFrame above targetFrame, a non-positive width or height, and
     * any hash length other than 32.
     */
    private static void readManifest(DataInputStream input, StateData stateData)
            throws IOException {
        // targetFrame starts at -1, so any non-negative value means a manifest was already read.
        if (stateData.targetFrame >= 0L) {
            throw new IOException("Duplicate RPGMState manifest");
        }
        stateData.targetFrame = input.readLong();
        stateData.baseFrame = input.readLong();
        stateData.sessionSeed = input.readLong();
        stateData.width = input.readInt();
        stateData.height = input.readInt();
        stateData.projectIdentity = readString(input);
        stateData.runtimeVersion = readString(input);
        stateData.hostVersion = readString(input);
        stateData.sceneBoundary = readString(input);
        int hashSize = input.readInt();
        if (stateData.targetFrame < 0L || stateData.baseFrame < 0L
                || stateData.baseFrame > stateData.targetFrame
                || stateData.width <= 0 || stateData.height <= 0 || hashSize != 32) {
            throw new IOException("Invalid RPGMState manifest");
        }
        stateData.imageHash = new byte[hashSize];
        input.readFully(stateData.imageHash);
    }

    private static void requireManifest(StateData stateData) throws IOException {
        if (stateData.targetFrame < 0L) {
            throw new IOException("RPGMState manifest must be first");
        }
    }

    /**
     * Runs after all entries: the host string must match exactly, and the checkpoint, input and
     * audio sections must all be present. A baseFrame of 0 accepts an empty checkpoint array,
     * while baseFrame 450 with zero checkpoint bytes fails.
     */
    private static void requireComplete(StateData stateData) throws IOException {
        requireManifest(stateData);
        if (!HOST_VERSION.equals(stateData.hostVersion)) {
            throw new IOException("RPGMState host is incompatible");
        }
        if (stateData.checkpointBytes == null || stateData.inputRuns == null
                || stateData.audioState == null) {
            throw new IOException("RPGMState is incomplete");
        }
        if (stateData.baseFrame > 0L && stateData.checkpointBytes.length == 0) {
            throw new IOException("RPGMState has no checkpoint for its base frame");
        }
    }

    /**
     * Opens a zip entry, lets the callback write its body, then closes the entry. Callbacks flush
     * the zip stream but never close it, since closing it would end the whole archive.
     */
    private static void writeEntry(
            ZipOutputStream output,
            String name,
            EntryWriter writer
    ) throws IOException {
        output.putNextEntry(new ZipEntry(name));
        writer.write(output);
        output.closeEntry();
    }

    /**
     * Reads the 40-byte footer with random access, then streams the file from the start,
     * recomputes SHA-256 over everything before the footer, and compares it with the stored
     * digest. The smallest valid size is 52 bytes (8 magic, 4 version, 40 footer); a 51-byte file
     * gives -1 and is reported as truncated.
     */
    private static void verifyContainer(Path encrypted) throws IOException {
        long total = Files.size(encrypted);
        long ciphertext = total - MAGIC.length - 4L - FOOTER_BYTES;
        if (ciphertext < 0L) {
            throw new IOException("RPGMState is truncated");
        }
        byte[] expectedHash = new byte[32];
        try (RandomAccessFile footer = new RandomAccessFile(encrypted.toFile(), "r")) {
            footer.seek(total - FOOTER_BYTES);
            byte[] magic = new byte[FOOTER_MAGIC.length];
            footer.readFully(magic);
            if (!Arrays.equals(magic, FOOTER_MAGIC)) {
                throw new IOException("RPGMState footer is invalid");
            }
            footer.readFully(expectedHash);
        }
        // The digest covers everything before the footer, header included.
        MessageDigest streamHash = RgssStateHashes.sha256();
        long remaining = total - FOOTER_BYTES;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input =
                     new BufferedInputStream(Files.newInputStream(encrypted))) {
            while (remaining > 0L) {
                // Each read is clipped so hashing stops exactly at the footer start. The int cast
                // cannot overflow because the minimum never exceeds the 64 KiB buffer.
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (read < 0) {
                    throw new EOFException("RPGMState ended before its footer");
                }
                // Only a zero-length read can reach this point, since negative results already
                // threw.
                if (read <= 0) continue;
                streamHash.update(buffer, 0, read);
                remaining -= read;
            }
        }
        // MessageDigest.isEqual compares the full arrays, so a difference anywhere fails the
        // check.
        if (!MessageDigest.isEqual(expectedHash, streamHash.digest())) {
            throw new IOException("RPGMState integrity check failed");
        }
    }

    private static byte[] readLimited(InputStream input, long limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyLimited(input, output, limit);
        return output.toByteArray();
    }

    /**
     * Copies until end of stream and adds each chunk to the running total before writing it.
     * Exactly limit bytes are accepted, and the chunk that crosses the limit is never written.
     * With limit 100 and chunks of 60 and 50, the total reaches 110 on the second chunk and the
     * method throws after 60 bytes were written.
     */
    private static void copyLimited(
            InputStream input,
            OutputStream output,
            long limit
    ) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            if (read == 0) continue;
            total += read;
            if (total > limit) {
                throw new IOException("RPGMState section is too large");
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * Sums regular-file sizes under a directory for estimates only. Files that cannot be sized
     * count as 0, and a null or non-directory path gives 0.
     */
    private static long directoryBytes(Path directory) throws IOException {
        if (directory == null || !Files.isDirectory(directory)) return 0L;
        try (var stream = Files.walk(directory)) {
            return stream.filter(Files::isRegularFile)
                    .mapToLong(path -> {
                        try {
                            return Files.size(path);
                        } catch (IOException error) {
                            return 0L;
                        }
                    })
                    .sum();
        }
    }

    /**
     * Writes an int length followed by UTF-8 bytes, the form readString expects.
     */
    private static void writeString(DataOutputStream output, String value)
            throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readString(DataInputStream input) throws IOException {
        int length = input.readInt();
        // Lengths are bounded before allocation; strings above 1 MiB (1,048,576 bytes) are
        // refused.
        if (length < 0 || length > 1024 * 1024) {
            throw new IOException("Invalid RPGMState string length");
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Lets writeEntry take each section body as a lambda that may throw IOException.
     */
    private interface EntryWriter {
        void write(OutputStream output) throws IOException;
    }

    /**
     * Result of read: the manifest fields and in-memory sections, plus the extracted boot and save
     * trees. Accessors hand out copies of the arrays, the input list and the audio state, so
     * callers cannot alter the stored values. close deletes the whole extraction directory, after
     * which bootRoot and saveRoot no longer exist.
     */
    static final class StateData implements AutoCloseable {
        private final Path extractionRoot;
        private final Path bootRoot;
        private final Path saveRoot;
        /**
         * -1 marks that no manifest has been read yet, for both requireManifest and readManifest.
         */
        private long targetFrame = -1L;
        private long baseFrame;
        private long sessionSeed;
        private int width;
        private int height;
        private String projectIdentity;
        private String runtimeVersion;
        private String hostVersion;
        private String sceneBoundary;
        private byte[] imageHash;
        private byte[] checkpointBytes;
        private List<RgssInputJournal.InputRun> inputRuns;
        private RgssAudioPlaybackState audioState;

        StateData(Path extractionRoot, Path bootRoot, Path saveRoot) {
            this.extractionRoot = extractionRoot;
            this.bootRoot = bootRoot;
            this.saveRoot = saveRoot;
        }

        long targetFrame() {
            return targetFrame;
        }

        long baseFrame() {
            return baseFrame;
        }

        long sessionSeed() {
            return sessionSeed;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        String projectIdentity() {
            return projectIdentity;
        }

        String runtimeVersion() {
            return runtimeVersion;
        }

        String sceneSignature() {
            return sceneBoundary;
        }

        byte[] frameHash() {
            return imageHash.clone();
        }

        byte[] checkpoint() {
            return checkpointBytes.clone();
        }

        List<RgssInputJournal.InputRun> inputs() {
            return List.copyOf(inputRuns);
        }

        RgssAudioPlaybackState audio() {
            return audioState.copy();
        }

        Path bootRoot() {
            return bootRoot;
        }

        Path saveRoot() {
            return saveRoot;
        }

        @Override
        public void close() {
            RgssStateFiles.deleteTree(extractionRoot);
        }
    }

    /**
     * Writes a state file on demand, and can do so repeatedly until closed. Scalar and array
     * inputs are fixed at construction. The save baseline and boot cache files are read from disk
     * on each writeTo, so their contents at write time are what get written.
     */
    private static final class Capture implements RgssRuntimeStateCapture {
        private final byte[] checkpointBytes;
        private final long baseFrame;
        private final long sessionSeed;
        private final byte[] inputBytes;
        private final Path saveBaseline;
        private final RgssAudioPlaybackState audioState;
        private final String projectIdentity;
        private final String runtimeVersion;
        private final String sceneBoundary;
        private final long targetFrame;
        private final int width;
        private final int height;
        private final byte[] imageHash;
        private final Path bootCacheRoot;
        private final List<Path> bootCacheFiles;
        private boolean closed;

        Capture(
                byte[] checkpointBytes,
                long baseFrame,
                long sessionSeed,
                RgssInputJournal.Snapshot inputSnapshot,
                Path saveBaseline,
                RgssAudioPlaybackState audioState,
                String projectIdentity,
                String runtimeVersion,
                String sceneBoundary,
                long targetFrame,
                int width,
                int height,
                byte[] imageHash,
                Path bootCacheRoot,
                List<Path> bootCacheFiles
        ) throws IOException {
            this.checkpointBytes = checkpointBytes.clone();
            this.baseFrame = baseFrame;
            this.sessionSeed = sessionSeed;
            // Serializing now fixes the journal contents at capture time, independent of later
            // input.
            ByteArrayOutputStream inputBuffer = new ByteArrayOutputStream();
            inputSnapshot.writeTo(inputBuffer);
            this.inputBytes = inputBuffer.toByteArray();
            this.saveBaseline = saveBaseline;
            this.audioState = audioState.copy();
            this.projectIdentity = projectIdentity;
            this.runtimeVersion = runtimeVersion;
            this.sceneBoundary = sceneBoundary;
            this.targetFrame = targetFrame;
            this.width = width;
            this.height = height;
            this.imageHash = imageHash.clone();
            this.bootCacheRoot = bootCacheRoot;
            this.bootCacheFiles = List.copyOf(bootCacheFiles);
        }

        @Override
        public long targetFrame() {
            return targetFrame;
        }

        /**
         * Approximate uncompressed size covering the checkpoint, input bytes, save tree and boot
         * files. Manifest, audio, zip overhead and compression are not counted, and files that
         * cannot be sized are skipped.
         */
        @Override
        public long estimatedBytes() {
            long total = checkpointBytes.length + inputBytes.length;
            try {
                total += directoryBytes(saveBaseline);
            } catch (IOException ignored) {
            }
            for (Path file : bootCacheFiles) {
                try {
                    total += Files.size(file);
                } catch (IOException ignored) {
                }
            }
            return total;
        }

        @Override
        public synchronized void writeTo(OutputStream rawOutput) throws IOException {
            if (closed) throw new IOException("RPGMState capture is closed");
            BufferedOutputStream output = new BufferedOutputStream(rawOutput);
            MessageDigest fileHash = RgssStateHashes.sha256();
            DigestOutputStream digestOutput = new DigestOutputStream(output, fileHash);
            DataOutputStream binary = new DataOutputStream(digestOutput);
            binary.write(MAGIC);
            binary.writeInt(VERSION);
            binary.flush();
            try (ZipOutputStream zip = new ZipOutputStream(
                    new NonClosingOutputStream(digestOutput))) {
                zip.setLevel(Deflater.BEST_SPEED);
                // The manifest must be the first entry, because the reader rejects every other
                // section that arrives before it.
                writeEntry(zip, "manifest.bin", manifest -> {
                    writeManifest(new DataOutputStream(manifest));
                });
                writeEntry(zip, "checkpoint.bin",
                        checkpoint -> checkpoint.write(checkpointBytes));
                writeEntry(zip, "input.bin",
                        input -> input.write(inputBytes));
                writeEntry(zip, "audio.bin", audio -> {
                    audioState.write(new DataOutputStream(audio));
                });
                writeSaveFiles(zip);
                writeBootCache(zip);
            }
            // Every hashed byte must pass through the digest before digest() is taken and the
            // footer follows it.
            digestOutput.flush();
            DataOutputStream trailer = new DataOutputStream(output);
            trailer.write(FOOTER_MAGIC);
            trailer.write(fileHash.digest());
            trailer.flush();
        }

        /**
         * Order must mirror readManifest. The method flushes without closing, so writeEntry can
         * still close the zip entry.
         */
        private void writeManifest(DataOutputStream output) throws IOException {
            output.writeLong(targetFrame);
            output.writeLong(baseFrame);
            output.writeLong(sessionSeed);
            output.writeInt(width);
            output.writeInt(height);
            writeString(output, projectIdentity);
            writeString(output, runtimeVersion);
            writeString(output, HOST_VERSION);
            writeString(output, sceneBoundary);
            output.writeInt(imageHash.length);
            output.write(imageHash);
            output.flush();
        }

        /**
         * Walks the baseline tree and sorts by relative path, so entry order is repeatable.
         * Directories become names ending in '/', so the reader can recreate them and restore
         * their times. Links are dropped by a separate filter, because isDirectory and
         * isRegularFile follow links.
         */
        private void writeSaveFiles(ZipOutputStream output) throws IOException {
            if (saveBaseline == null || !Files.isDirectory(saveBaseline)) return;
            try (var stream = Files.walk(saveBaseline)) {
                Path[] files = stream
                        .filter(path -> !path.equals(saveBaseline))
                        .filter(path -> Files.isDirectory(path) || Files.isRegularFile(path))
                        .filter(path -> !Files.isSymbolicLink(path))
                        .sorted(Comparator.comparing(path ->
                                saveBaseline.relativize(path).toString()))
                        .toArray(Path[]::new);
                byte[] buffer = new byte[64 * 1024];
                for (Path file : files) {
                    String relative = saveBaseline.relativize(file)
                            .toString().replace('\\', '/');
                    boolean directory = Files.isDirectory(file);
                    ZipEntry entry = new ZipEntry("save/" + relative + (directory ? "/" : ""));
                    entry.setTime(Files.getLastModifiedTime(file).toMillis());
                    output.putNextEntry(entry);
                    if (!directory) {
                        try (InputStream input =
                                     new BufferedInputStream(Files.newInputStream(file))) {
                            int read;
                            while ((read = input.read(buffer)) >= 0) {
                                if (read > 0) output.write(buffer, 0, read);
                            }
                        }
                    }
                    output.closeEntry();
                }
            }
        }

        /**
         * Writes only listed files that are regular, not links, and inside bootCacheRoot after
         * normalization; a file outside the root aborts the whole write. No time is set on these
         * entries, and the reader does not restore boot file times.
         */
        private void writeBootCache(ZipOutputStream output) throws IOException {
            if (bootCacheRoot == null) return;
            List<Path> files = new ArrayList<>(bootCacheFiles);
            // Sorting by path relative to the root keeps entry order stable whatever order the
            // list was given in.
            files.sort(Comparator.comparing(path -> bootCacheRoot.relativize(path).toString()));
            byte[] buffer = new byte[64 * 1024];
            for (Path file : files) {
                if (!Files.isRegularFile(file) || Files.isSymbolicLink(file)) continue;
                file = file.toAbsolutePath().normalize();
                Path root = bootCacheRoot.toAbsolutePath().normalize();
                if (!file.startsWith(root)) throw new IOException("Boot cache file escaped its root");
                String relative = root.relativize(file).toString().replace('\\', '/');
                output.putNextEntry(new ZipEntry("boot/" + relative));
                try (InputStream input =
                             new BufferedInputStream(Files.newInputStream(file))) {
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        if (read > 0) output.write(buffer, 0, read);
                    }
                }
                output.closeEntry();
            }
        }

        @Override
        public synchronized void close() {
            if (closed) return;
            closed = true;
            RgssStateFiles.deleteTree(saveBaseline);
        }
    }

    /**
     * Turns close into flush, so ZipOutputStream.close can finish the archive while the wrapped
     * digest stream stays open for the footer.
     */
    private static final class NonClosingOutputStream extends FilterOutputStream {
        NonClosingOutputStream(OutputStream target) {
            super(target);
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }
}
