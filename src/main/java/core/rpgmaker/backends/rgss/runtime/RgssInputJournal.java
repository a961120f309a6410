/*
 * Records per-frame input as run-length encoded runs. append extends the open run while the input
 * stays the same; otherwise it writes the finished run to a temporary file and opens a new one.
 * snapshot flushes the file and freezes its current length, the run count, a copy of the open run
 * and the frame total, so Snapshot.writeTo can later emit a stream of run count, run records and
 * trailing frame total. readRuns parses that stream back and checks the totals, and seed loads
 * parsed runs into an empty journal. Instance state is guarded by the journal's monitor.
 */
package core.rpgmaker.backends.rgss.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

final class RgssInputJournal implements AutoCloseable {
    /**
     * Caps one encoded string, so oversized text fails on write and a corrupt length cannot force
     * a huge allocation on read.
     */
    private static final int MAX_TEXT_BYTES = 1024 * 1024;
    /**
     * Upper bound on the button and extended-key counts that InputRun.read accepts.
     */
    private static final int MAX_KEYS = 256;

    private final Path path;
    private final DataOutputStream output;
    /**
     * Total frames appended or seeded, including frames of the open run that is not yet in the
     * file.
     */
    private long frames;
    /**
     * Number of run records already written to the file; the open run is not counted here.
     */
    private int completedRuns;
    /**
     * Open, still-growing run; null before the first append or seed and right after flushCurrent.
     */
    private InputRun current;

    RgssInputJournal(Path directory) throws IOException {
        Files.createDirectories(directory);
        // createTempFile gives a unique, already-created file, so several journals can share the
        // directory; the stream below then truncates and writes that file.
        path = Files.createTempFile(directory, "rpgmstate-input-", ".bin");
        output = new DataOutputStream(new BufferedOutputStream(
                Files.newOutputStream(path, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)));
    }

    synchronized void append(RgssInputSnapshot input) throws IOException {
        // A null frame counts as a frame with nothing pressed and empty text, so the frame total
        // still matches the number of calls.
        if (input == null) input = new RgssInputSnapshot(Collections.emptySet(), Collections.emptySet(), Collections.emptySet(), "");
        ++frames;
        InputRun active = current;
        // Example: appending A, A, B leaves run (A, 2 frames) in the file, B as the open run of 1
        // frame, and frames at 3.
        if (active != null && active.sameInput(input)) {
            ++active.frames;
            return;
        }
        flushCurrent();
        current = InputRun.from(input);
    }

    synchronized Snapshot snapshot() throws IOException {
        // Flushing first makes Files.size cover every written run; the open run is copied so later
        // appends that extend it do not change the snapshot.
        output.flush();
        return new Snapshot(path, Files.size(path), completedRuns,
                current == null ? null : current.copy(), frames);
    }

    synchronized long frames() {
        return frames;
    }

    synchronized void seed(List<InputRun> runs) throws IOException {
        // Seeding needs a fresh journal, since mixing seeded runs with appended ones would corrupt
        // the run count and frame total.
        if (frames != 0L || completedRuns != 0 || current != null) {
            throw new IOException("RPGMState input journal is not empty");
        }
        if (runs == null || runs.isEmpty()) return;
        // All runs but the last go to the file, and the last stays open so a matching append can
        // extend it. Example: runs of 5 and 3 frames give one completed run, an open run of 3 and
        // frames 8.
        for (int index = 0; index < runs.size() - 1; index++) {
            InputRun run = runs.get(index).copy();
            run.write(output);
            ++completedRuns;
            frames += run.frames;
        }
        current = runs.get(runs.size() - 1).copy();
        frames += current.frames;
        output.flush();
    }

    /**
     * Called when the input changes; writes the open run as a completed record and flushes so the
     * size that snapshot reads is current.
     */
    private void flushCurrent() throws IOException {
        InputRun run = current;
        if (run == null) return;
        run.write(output);
        ++completedRuns;
        current = null;
        output.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        output.close();
        // writeTo reopens this path, so any Snapshot must be written before the journal is closed.
        Files.deleteIfExists(path);
    }

    static List<InputRun> readRuns(InputStream raw, long expectedFrames) throws IOException {
        DataInputStream input = new DataInputStream(raw);
        int count = input.readInt();
        // Rejects negative or implausible counts before looping over the stream.
        if (count < 0 || count > 10_000_000) {
            throw new IOException("Invalid RPGMState input run count");
        }
        // Capacity is capped so a large declared count cannot preallocate a huge list before any
        // run is actually read.
        ArrayList<InputRun> runs = new ArrayList<>(Math.min(count, 16_384));
        long total = 0L;
        for (int index = 0; index < count; index++) {
            InputRun run = InputRun.read(input);
            // addExact throws on overflow instead of wrapping into a total that could match by
            // accident.
            total = Math.addExact(total, run.frames);
            runs.add(run);
        }
        // The trailing long must equal both the sum of run lengths and the caller's expected frame
        // count, which catches truncated or mismatched data.
        if (input.readLong() != total || total != expectedFrames) {
            throw new IOException("RPGMState input frame count mismatch");
        }
        return runs;
    }

    private static void writeString(DataOutputStream output, String value) throws IOException {
        // Null is stored as an empty string; every string is a length-prefixed UTF-8 byte
        // sequence.
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_TEXT_BYTES) {
            throw new IOException("RPGMState input text is too large");
        }
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readString(DataInputStream input) throws IOException {
        int length = input.readInt();
        if (length < 0 || length > MAX_TEXT_BYTES) {
            throw new IOException("Invalid RPGMState input string length");
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Copies exactly length bytes, so runs written after the snapshot was taken are left out; a
     * file shorter than length fails with EOFException.
     */
    private static void copyExactly(InputStream input, OutputStream output, long length) throws IOException {
        byte[] buffer = new byte[8192];
        long remaining = length;
        while (remaining > 0) {
            int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) throw new EOFException("RPGMState input journal ended early");
            output.write(buffer, 0, read);
            remaining -= read;
        }
    }

    /**
     * Frozen view of the journal; it shares the journal file and relies on its first length bytes
     * staying as they were.
     */
    static final class Snapshot {
        private final Path path;
        private final long length;
        private final int completedRuns;
        private final InputRun current;
        private final long frames;

        Snapshot(Path path, long length, int completedRuns, InputRun current, long frames) {
            this.path = path;
            this.length = length;
            this.completedRuns = completedRuns;
            this.current = current;
            this.frames = frames;
        }

        long frames() {
            return frames;
        }

        /**
         * Adds a rough size of the open run to the file length; the leading int count and trailing
         * long total are not included.
         */
        long estimatedBytes() {
            return length + (current == null ? 0L : current.estimatedBytes());
        }

        void writeTo(OutputStream rawOutput) throws IOException {
            DataOutputStream output = new DataOutputStream(rawOutput);
            // The count includes the open run, which follows the copied records, giving the layout
            // readRuns expects.
            output.writeInt(completedRuns + (current == null ? 0 : 1));
            try (InputStream input = new BufferedInputStream(Files.newInputStream(path))) {
                copyExactly(input, output, length);
            }
            if (current != null) current.write(output);
            output.writeLong(frames);
            output.flush();
        }
    }

    /**
     * One stretch of consecutive frames with identical pressed buttons, extended keys and text;
     * triggered buttons are not recorded.
     */
    static final class InputRun {
        /**
         * Mutable so append can lengthen the run in place.
         */
        private int frames;
        private final int[] pressed;
        private final String[] extended;
        private final String text;

        InputRun(int frames, int[] pressed, String[] extended, String text) {
            this.frames = frames;
            this.pressed = pressed;
            this.extended = extended;
            this.text = text;
        }

        static InputRun from(RgssInputSnapshot input) {
            // Sorting gives a canonical order, so runs built from the same sets compare equal with
            // Arrays.equals.
            int[] buttons = input.pressed().stream()
                    .mapToInt(Integer::intValue)
                    .sorted()
                    .toArray();
            String[] stable = input.extendedPressed().stream().sorted().toArray(String[]::new);
            return new InputRun(1, buttons, stable, input.text());
        }

        RgssInputSnapshot snapshot() {
            LinkedHashSet<Integer> buttons = new LinkedHashSet<>();
            for (int key : pressed) buttons.add(key);
            LinkedHashSet<String> extendedKeys = new LinkedHashSet<>();
            Collections.addAll(extendedKeys, extended);
            // Triggered buttons come back empty because runs do not store them.
            return new RgssInputSnapshot(buttons, Collections.emptySet(), extendedKeys, text);
        }

        int frames() {
            return frames;
        }

        InputRun copy() {
            return new InputRun(frames, pressed.clone(), extended.clone(), text);
        }

        boolean sameInput(InputRun other) {
            return other != null && Arrays.equals(pressed, other.pressed)
                    && Arrays.equals(extended, other.extended)
                    && text.equals(other.text);
        }

        boolean sameInput(RgssInputSnapshot input) {
            // For runs built by from, which hold no duplicates, equal sizes plus containment of
            // each stored key mean the sets match exactly, in any order.
            if (input == null || !text.equals(input.text()) || pressed.length != input.pressed().size()
                    || extended.length != input.extendedPressed().size()) return false;
            for (int key : pressed) if (!input.pressed().contains(key)) return false;
            for (String key : extended) if (!input.extendedPressed().contains(key)) return false;
            return true;
        }

        long estimatedBytes() {
            // Rough serialized size: fixed int fields, four bytes per button, the text bytes, and
            // a length prefix plus bytes for each extended key.
            long total = 12L + pressed.length * 4L + text.getBytes(StandardCharsets.UTF_8).length;
            for (String key : extended) {
                total += 4L + key.getBytes(StandardCharsets.UTF_8).length;
            }
            return total;
        }

        /**
         * The field order here must match read below.
         */
        void write(DataOutputStream output) throws IOException {
            output.writeInt(frames);
            output.writeInt(pressed.length);
            for (int key : pressed) output.writeInt(key);
            output.writeInt(extended.length);
            for (String key : extended) RgssInputJournal.writeString(output, key);
            RgssInputJournal.writeString(output, text);
        }

        static InputRun read(DataInputStream input) throws IOException {
            int frames = input.readInt();
            // A run must cover at least one frame; zero or negative lengths mean corrupt data.
            if (frames <= 0) throw new IOException("Invalid RPGMState input run length");
            int pressedCount = checkedCount(input.readInt(), "button");
            int[] pressed = new int[pressedCount];
            for (int index = 0; index < pressed.length; index++) pressed[index] = input.readInt();
            int extendedCount = checkedCount(input.readInt(), "extended key");
            String[] extended = new String[extendedCount];
            for (int index = 0; index < extended.length; index++) {
                extended[index] = readString(input);
            }
            return new InputRun(frames, pressed, extended, readString(input));
        }

        private static int checkedCount(int count, String name) throws IOException {
            if (count < 0 || count > MAX_KEYS) {
                throw new IOException("Invalid RPGMState " + name + " count");
            }
            return count;
        }
    }
}
