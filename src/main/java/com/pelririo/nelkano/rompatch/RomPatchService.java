/*
 * Applies a patch to a ROM file and publishes the patched copy, and separately validates patch
 * selections by signature or by name. apply checks inputs and cancellation, decodes into a
 * temporary .part file using the decoder chosen by the patch's first bytes, syncs it, hashes it
 * with SHA-256 and renames it to .rom, deleting the partial file on any failure. Both decoders
 * report through Monitor and share checkCancelled and the MAX_ROM_BYTES limit defined here.
 */
package com.pelririo.nelkano.rompatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class RomPatchService {
    /**
     * Caps are 512 MiB for source and patched ROMs and 64 MiB for patch files; the decoders also
     * use MAX_ROM_BYTES as their output limit.
     */
    public static final long MAX_ROM_BYTES = 512L * 1024 * 1024;
    public static final long MAX_PATCH_BYTES = 64L * 1024 * 1024;

    /**
     * Supplied by the caller: isCancelled is polled between chunks, and onProgress receives the
     * current total output length in bytes, not an increment.
     */
    public interface Monitor {
        boolean isCancelled();
        void onProgress(long bytes);
    }

    /**
     * Used when a caller passes no monitor; it never cancels and ignores progress.
     */
    public static final Monitor NONE = new Monitor() {
        @Override public boolean isCancelled() { return false; }
        @Override public void onProgress(long bytes) { }
    };

    /**
     * Returned by apply with the published .rom file and the lowercase hexadecimal SHA-256 of its
     * contents, computed just before the rename.
     */
    public static final class Result {
        private final File file;
        private final String sha256;
        Result(File file, String sha256) {
            this.file = file;
            this.sha256 = sha256;
        }
        public File file() { return file; }
        public String sha256() { return sha256; }
    }

    public Result apply(File rom, File patch, File outputDir, Monitor monitor)
            throws IOException {
        if (monitor == null) monitor = NONE;
        checkCancelled(monitor);
        // Both inputs are checked before the output directory is created or any file is opened.
        checkFile(rom, MAX_ROM_BYTES);
        checkFile(patch, MAX_PATCH_BYTES);
        if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
            throw new IOException("Cannot create patch output directory");
        }

        // Decoding into a uniquely named temporary file means a failed or cancelled run never
        // leaves a partial .rom; for example patched-123.part would be published as
        // patched-123.rom.
        File part = File.createTempFile("patched-", ".part", outputDir);
        File output = new File(outputDir, part.getName().replace(".part", ".rom"));
        boolean complete = false;
        try {
            try (RandomAccessFile romIn = new RandomAccessFile(rom, "r");
                    RandomAccessFile patchIn = new RandomAccessFile(patch, "r");
                    RandomAccessFile romOut = new RandomAccessFile(part, "rw")) {

                // checkFile guarantees a non-empty patch, so the probe is one to five bytes;
                // anything not starting with PATCH goes to the VCDIFF decoder, which rejects other
                // signatures as UNSUPPORTED_FORMAT.
                byte[] magic = new byte[(int) Math.min(5, patchIn.length())];
                patchIn.readFully(magic);
                // Rewinds because each decoder reads and checks its own signature from offset
                // zero.
                patchIn.seek(0);
                if (PatchFormat.isIps(magic)) {
                    new IpsDecoder().decode(romIn, patchIn, romOut, monitor);
                } else {
                    new VcdiffDecoder().decode(romIn, patchIn, romOut, monitor);
                }
                // Forces the decoded bytes to storage before they are hashed and renamed.
                romOut.getFD().sync();
            }
            String sha = hash(part, monitor);
            checkCancelled(monitor);
            // An existing output is never overwritten, and a failed rename is reported instead of
            // being ignored.
            if (output.exists() || !part.renameTo(output)) {
                throw new IOException("Cannot publish patched copy");
            }
            complete = true;
            return new Result(output, sha);
        } finally {
            // complete is set only after the rename, so every earlier exception or cancellation
            // removes the .part file, deferring removal to JVM exit when delete fails.
            if (!complete && part.exists() && !part.delete()) part.deleteOnExit();
        }
    }

    /**
     * Patch formats this service can write for the platform and file name. Only IPS and VCDIFF
     * are decoded here and no encoder is present, so the list is empty.
     */
    public static String[] generationSupported(String platform, String name) {
        return new String[0];
    }

    /**
     * Patch generation needs an encoder, which this service does not have; it always fails with
     * UNSUPPORTED_FORMAT.
     */
    public static String generate(String platform, String source, String target, Monitor monitor)
            throws IOException {
        checkCancelled(monitor == null ? NONE : monitor);
        throw new PatchException(PatchException.Reason.UNSUPPORTED_FORMAT, "Patch generation unavailable");
    }

    /**
     * Checks a selected patch: the target is a selection description ({"uri", "name", ...}) or a
     * plain path. A local file is judged by its signature, any other selection by its name; the
     * returned message names the format. The report text, when given, is appended.
     */
    public static String validate(String platform, String target, Monitor monitor, String report)
            throws IOException {
        if (monitor == null) monitor = NONE;
        checkCancelled(monitor);
        String name = target;
        String path = target;
        // A leading brace marks a JSON selection; only file: URIs yield a local path, so other
        // URIs leave path null and the check falls back to the name.
        if (target.startsWith("{")) {
            try {
                org.json.JSONObject selection = new org.json.JSONObject(target);
                name = selection.optString("name", "");
                String uri = selection.optString("uri", "");
                path = uri.startsWith("file:") ? java.net.URI.create(uri).getPath() : null;
            } catch (org.json.JSONException e) {
                throw new PatchException(PatchException.Reason.INVALID_PATCH, "Invalid selection");
            }
        }
        String format;
        File file = path == null ? null : new File(path);
        if (file != null && file.isFile()) {
            checkFile(file, MAX_PATCH_BYTES);
            // checkFile already ensured a non-empty file, so one to five bytes are read;
            // hasPatchSignature then separates known but undecodable formats (UNSUPPORTED_FORMAT)
            // from files that are not patches at all (INVALID_PATCH).
            byte[] magic = new byte[(int) Math.min(5, file.length())];
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                input.readFully(magic);
            }
            if (PatchFormat.isIps(magic)) format = "IPS";
            else if (PatchFormat.isVcdiff(magic)) format = "VCDIFF";
            else if (PatchFormat.hasPatchSignature(magic)) {
                throw new PatchException(PatchException.Reason.UNSUPPORTED_FORMAT, "Unsupported patch format");
            } else throw new PatchException(PatchException.Reason.INVALID_PATCH, "Not a patch file");
        } else if (PatchFormat.isPatchName(name)) {
            // Using contains for xdelta maps both game.xdelta and game.xdelta3 to VCDIFF, while
            // .bps, .ups and .ppf names pass isPatchName but end as unsupported.
            String lower = name.toLowerCase(java.util.Locale.ROOT);
            if (lower.endsWith(".ips")) format = "IPS";
            else if (lower.endsWith(".xd") || lower.contains(".xdelta") || lower.endsWith(".vcdiff")) format = "VCDIFF";
            else throw new PatchException(PatchException.Reason.UNSUPPORTED_FORMAT, "Unsupported patch format");
        } else {
            throw new PatchException(PatchException.Reason.INVALID_PATCH, "Not a patch file");
        }
        checkCancelled(monitor);
        String message = format + " patch for " + platform;
        // With format IPS, platform P and report ok, the result is IPS patch for P: ok; a null or
        // empty report leaves just IPS patch for P.
        return report == null || report.isEmpty() ? message : message + ": " + report;
    }

    static void checkCancelled(Monitor monitor) throws PatchException {
        // Thread.isInterrupted reads the interrupt flag without clearing it, so once interrupted
        // every later check also cancels.
        if (Thread.currentThread().isInterrupted() || monitor.isCancelled()) {
            throw new PatchException(PatchException.Reason.CANCELLED, "Patch cancelled");
        }
    }

    /**
     * Missing or empty files fail with a plain IOException and only an oversized file fails as
     * LIMIT_EXCEEDED, so callers inspecting Reason see only the size case.
     */
    private static void checkFile(File file, long maximum) throws IOException {
        if (!file.isFile() || file.length() == 0) throw new IOException("Input file unavailable");
        if (file.length() > maximum) {
            throw new PatchException(
                    PatchException.Reason.LIMIT_EXCEEDED,
                    "Input file too large");
        }
    }

    private static String hash(File file, Monitor monitor) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65_536];
            try (FileInputStream input = new FileInputStream(file)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkCancelled(monitor);
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder result = new StringBuilder(64);
            for (byte b : digest.digest()) {
                // (b >>> 4) & 15 takes the high nibble after sign extension: byte 0xA5 becomes int
                // 0xFFFFFFA5, shifted and masked to 0xA, and b & 15 gives 5, producing a5; the 32
                // digest bytes give 64 lowercase characters.
                result.append(Character.forDigit((b >>> 4) & 15, 16));
                result.append(Character.forDigit(b & 15, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE implementation must provide SHA-256, so this branch signals a broken
            // runtime rather than a patch error.
            throw new AssertionError(e);
        }
    }
}
