/*
 * Keeps the latest 8-bit value of two DAC channels, centered at 0x80, and adds their averaged,
 * scaled level to PSG PCM. The sound bus calls write on register stores and mixInto on each
 * rendered chunk. One level covers a whole chunk, so the bus renders up to the current cycle
 * before each write to make the change land at the right sample. Write counts and the peak DAC
 * magnitude feed debugSummary and are saved with the channel values.
 */
package core.neogeopocket.shared.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** DAC estéreo NGP mezclado sobre la salida del PSG. */
final class NgpDac {
    private static final int STATE_VERSION = 1;
    private static final double DAC_GAIN = 12.0;
    private static final int CENTER = 0x80;
    private int left = CENTER;
    private int right = CENTER;
    private long writeCount;
    private long leftWrites;
    private long rightWrites;
    private int peakAbsSample;

    void reset() {
        left = CENTER; right = CENTER; writeCount = 0L; leftWrites = 0L; rightWrites = 0L; peakAbsSample = 0;
    }

    void write(int address, int value) {
        int data = value & 0xFF; writeCount++;
        // Bit 0 picks the channel: even addresses set right and odd addresses set left; the value
        // is cut to 8 bits.
        if ((address & 1) == 0) { right = data; rightWrites++; } else { left = data; leftWrites++; }
    }

    byte[] mixInto(byte[] psgFrame, int samplesPerFrame) {
        // The chunk covers at least samplesPerFrame samples, or more if psgFrame is longer.
        // Example: 350 samples in with 735 wanted gives a new 1470-byte array, with the first 700
        // bytes copied and the rest silent before the DAC level is added. A psgFrame that is long
        // enough is changed in place and returned.
        int expectedSamples = Math.max(samplesPerFrame, psgFrame.length / 2);
        byte[] mixed = psgFrame.length >= expectedSamples * 2 ? psgFrame : new byte[expectedSamples * 2];
        if (psgFrame.length < mixed.length) System.arraycopy(psgFrame, 0, mixed, 0, psgFrame.length);
        int dacSample = dacSample();
        peakAbsSample = Math.max(peakAbsSample, Math.abs(dacSample));
        for (int i = 0; i < expectedSamples; i++) {
            int index = i * 2;
            int source = (short) ((mixed[index] & 0xFF) | (mixed[index + 1] << 8));
            int value = clamp16(source + dacSample);
            mixed[index] = (byte) value; mixed[index + 1] = (byte) (value >>> 8);
        }
        return mixed;
    }

    long writeCount() { return writeCount; }

    byte[] saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(STATE_VERSION); out.writeInt(left); out.writeInt(right);
            out.writeLong(writeCount); out.writeLong(leftWrites); out.writeLong(rightWrites); out.writeInt(peakAbsSample);
            return buffer.toByteArray();
        } catch (IOException e) { throw new IllegalStateException("No se pudo guardar estado DAC NGP", e); }
    }

    void loadState(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int version = in.readInt(); if (version != STATE_VERSION) throw new IOException("version=" + version);
            left = in.readInt() & 0xFF; right = in.readInt() & 0xFF; writeCount = in.readLong();
            leftWrites = in.readLong(); rightWrites = in.readLong(); peakAbsSample = in.readInt();
        } catch (IOException | NegativeArraySizeException e) { reset(); throw new IllegalArgumentException("Estado DAC NGP incompatible", e); }
    }

    String debugSummary() {
        return "dacWrites=" + writeCount + " dacLeftWrites=" + leftWrites + " dacRightWrites=" + rightWrites + " dacLeft=" + left + " dacRight=" + right + " dacPeak=" + peakAbsSample;
    }

    private int dacSample() {
        double centeredLeft = left - CENTER; double centeredRight = right - CENTER;
        // Averages the centered channels and multiplies by 12. Example: left 0xFF and right 0x80
        // give (127 + 0) * 0.5 * 12 = 762; the full range is -1536..1524.
        return clamp16((int) Math.round((centeredLeft + centeredRight) * 0.5 * DAC_GAIN));
    }

    private static int clamp16(int value) { return value < -32768 ? -32768 : Math.min(value, 32767); }
}
