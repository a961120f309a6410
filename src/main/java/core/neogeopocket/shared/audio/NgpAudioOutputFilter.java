/*
 * Smooths the 16-bit little-endian PCM of each frame with three cascaded one-pole low-pass stages,
 * then subtracts a slowly tracked DC level. The four running values persist between apply calls,
 * so consecutive frames filter as one stream. saveState and loadState carry these values across
 * snapshots, and reset zeroes them.
 */
package core.neogeopocket.shared.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Filtro de salida paso bajo de tres polos con bloqueo de DC. */
final class NgpAudioOutputFilter {
    private static final int STATE_VERSION = 1;
    private static final double CUTOFF_HZ = 4_500.0;
    private static final double DC_BLOCK_CUTOFF_HZ = 20.0;

    /**
     * Fixed per-sample coefficient shared by all three stages; DC_ALPHA is far smaller, so the DC
     * estimate moves much more slowly than the audio.
     */
    private static final double ALPHA = filterAlpha();

    private static final double DC_ALPHA = dcBlockAlpha();

    private double stage1;
    private double stage2;
    private double stage3;
    private double dcEstimate;

    void reset() {
        stage1 = 0.0; stage2 = 0.0; stage3 = 0.0; dcEstimate = 0.0;
    }

    byte[] apply(byte[] input) {
        byte[] output = new byte[input.length];
        // Steps over byte pairs; with an odd length the last output byte stays zero. Example with
        // a first sample of 1000 from rest: stage1 390.67, stage2 152.62, stage3 59.62, dcEstimate
        // 0.17, output 59.
        for (int i = 0; i + 1 < input.length; i += 2) {
            short s = (short) ((input[i] & 0xFF) | (input[i + 1] << 8));
            stage1 += ALPHA * (s - stage1); stage2 += ALPHA * (stage1 - stage2); stage3 += ALPHA * (stage2 - stage3);
            dcEstimate += DC_ALPHA * (stage3 - dcEstimate);
            // Rounding and then clamping keeps the result within -32768..32767 before it is split
            // back into low and high bytes.
            int filtered = clamp16((int) Math.round(stage3 - dcEstimate));
            output[i] = (byte) filtered; output[i + 1] = (byte) (filtered >>> 8);
        }
        return output;
    }

    byte[] saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(STATE_VERSION);
            out.writeDouble(stage1); out.writeDouble(stage2); out.writeDouble(stage3); out.writeDouble(dcEstimate);
            return buffer.toByteArray();
        } catch (IOException e) { throw new IllegalStateException("No se pudo guardar filtro de audio NGP", e); }
    }

    void loadState(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int version = in.readInt();
            if (version != STATE_VERSION) throw new IOException("version=" + version);
            stage1 = in.readDouble();
            stage2 = in.readDouble();
            // A snapshot ending after stage2 still loads: a missing stage3 is copied from stage2
            // and a missing dcEstimate starts at zero.
            stage3 = in.available() >= Double.BYTES ? in.readDouble() : stage2;
            dcEstimate = in.available() >= Double.BYTES ? in.readDouble() : 0.0;
        } catch (IOException | NegativeArraySizeException e) { reset(); throw new IllegalArgumentException("Estado de filtro NGP incompatible", e); }
    }

    String debugSummary() { return "filterCutoffHz=" + (int) CUTOFF_HZ + " filterPoles=3 dcBlockHz=20"; }

    private static int clamp16(int value) { return value < -32768 ? -32768 : Math.min(value, 32767); }
    private static double filterAlpha() {
        return 0.3906679670211069;
    }
    private static double dcBlockAlpha() {
        return 0.0028414204697652778;
    }
}
