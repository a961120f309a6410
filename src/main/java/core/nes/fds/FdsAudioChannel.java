/*
 * Emulates a wavetable sound channel driven through memory-mapped registers. Register writes fill
 * a 64-entry table of 6-bit samples and set a 12-bit frequency, two envelope units, a modulation
 * unit and a master volume; register reads return table entries and gains. Each clockCpuCycle call
 * steps the envelopes and the modulation, then adds the modulated pitch to an accumulator that
 * advances the table position. sample turns the current entry into a signed amplitude scaled by
 * envelope gain and master volume. Bit 1 written to 0x4023 gates every other write and all output,
 * and saveState/loadState keep the whole channel in a versioned byte format.
 */
package core.nes.fds;

import core.nes.apu.ExpansionAudioSource;
import core.nes.common.NesConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class FdsAudioChannel implements ExpansionAudioSource {
    private static final long WAVE_ACCUMULATOR_PERIOD = FdsAudioMath.WAVE_ACCUMULATOR_PERIOD;
    /**
     * ORed into wave RAM and gain reads, so those reads always have bit 6 set.
     */
    private static final int READ_OPEN_BUS_BITS = 0x40;
    /**
     * The magic number and version head every saved state; loadState accepts any version from
     * MIN_STATE_VERSION up to STATE_VERSION.
     */
    private static final int STATE_MAGIC = 0x46445341;
    private static final int STATE_VERSION = 7;
    private static final int MIN_STATE_VERSION = 1;

    /**
     * Each entry holds a 6-bit sample from 0 to 63; writes and reads mask with 0x3F.
     */
    private final byte[] wave = new byte[64];
    private final FdsEnvelopeUnit volumeEnvelope = new FdsEnvelopeUnit();
    private final FdsEnvelopeUnit modulationEnvelope = new FdsEnvelopeUnit();
    private final FdsModulationUnit modulation = new FdsModulationUnit();
    private boolean soundIoEnabled;
    private boolean waveWriteEnabled;
    private boolean waveHalted;
    private boolean envelopesHalted;
    private int frequency;
    private int masterVolume;
    private int envelopeSpeed;
    /**
     * Sample latched when wave writes become enabled; sample and reads use it instead of the live
     * table while writes stay enabled.
     */
    private int heldWaveValue;
    private int wavePosition;
    /**
     * Advances wavePosition by one entry each time it reaches WAVE_ACCUMULATOR_PERIOD and keeps
     * the remainder, so fractional steps carry over between cycles.
     */
    private long waveAccumulator;
    /**
     * Cached result of refreshClockIdle; it must be recomputed after any change to soundIoEnabled,
     * waveHalted or the modulation unit, or clockCpuCycle may skip work it needs to do.
     */
    private boolean clockIdle = true;

    void reset() {
        for (int i = 0; i < wave.length; i++) {
            wave[i] = 0;
        }
        soundIoEnabled = false;
        waveWriteEnabled = false;
        // The channel starts halted, so after reset it stays idle unless the modulation unit asks
        // for clocking.
        waveHalted = true;
        envelopesHalted = false;
        frequency = 0;
        masterVolume = 0;
        envelopeSpeed = 0;
        heldWaveValue = 0;
        wavePosition = 0;
        waveAccumulator = 0L;
        volumeEnvelope.reset();
        modulationEnvelope.reset();
        modulation.reset();
        refreshClockIdle();
    }

    /**
     * Addresses 0x4040 to 0x407F read the wave table; any register not listed reads as 0.
     */
    int readRegister(int address) {
        int normalized = address & NesConstants.CPU_ADDRESS_MASK;
        if (normalized >= 0x4040 && normalized <= 0x407F) {
            return readWaveRam(normalized - 0x4040);
        }
        return switch (normalized) {
            case 0x4090 -> readGain(volumeEnvelope);
            case 0x4092 -> readGain(modulationEnvelope);
            case 0x4080 -> volumeEnvelope.control();
            case 0x4082 -> frequency & 0xFF;
            // Packs the top 4 frequency bits into bits 0 to 3, the envelope halt into bit 6 and
            // the wave halt into bit 7.
            case 0x4083 -> (((frequency >>> 8) & 0x0F)
                | (envelopesHalted ? 0x40 : 0)
                | (waveHalted ? 0x80 : 0)) & 0xFF;
            case 0x4084 -> modulationEnvelope.control();
            case 0x4085 -> modulation.counter() & 0x7F;
            case 0x4086 -> modulation.frequencyLow();
            case 0x4087 -> modulation.frequencyHighAndHalt();
            case 0x4089 -> (masterVolume & 0x03)
                | (waveWriteEnabled ? 0x80 : 0);
            default -> 0;
        };
    }

    void writeRegister(int address, int value) {
        int normalized = address & NesConstants.CPU_ADDRESS_MASK;
        int data = value & 0xFF;
        // Handled before the enable check, because this is the only write that can turn sound I/O
        // back on.
        if (normalized == 0x4023) {
            soundIoEnabled = (value & 0x02) != 0;
            refreshClockIdle();
            return;
        }
        if (!soundIoEnabled) {
            return;
        }
        if (normalized >= 0x4040 && normalized <= 0x407F) {
            if (waveWriteEnabled) {
                // Writing 0xFF stores 0x3F. While wave writes are disabled, table writes are
                // dropped.
                wave[normalized - 0x4040] = (byte) (value & 0x3F);
            }
            return;
        }
        switch (normalized) {
            case 0x4080 -> volumeEnvelope.writeControl(data);
            // The frequency is split over two registers: writing 0x34 here and then 0x05 to 0x4083
            // gives 0x534.
            case 0x4082 -> frequency = (frequency & 0xF00) | data;
            case 0x4083 -> {
                frequency = ((value & 0x0F) << 8) | (frequency & 0x0FF);
                waveHalted = (value & 0x80) != 0;
                envelopesHalted = (value & 0x40) != 0;
                // Every write to this register restarts both envelope clocks, whether or not the
                // halt bits change.
                volumeEnvelope.resetClock();
                modulationEnvelope.resetClock();
                // Halting rewinds playback to entry 0 with an empty accumulator, so a restart
                // begins from the start of the table.
                if (waveHalted) {
                    wavePosition = 0;
                    waveAccumulator = 0L;
                }
            }
            case 0x4084 -> modulationEnvelope.writeControl(data);
            case 0x4085 -> modulation.setCounter(data);
            case 0x4086 -> modulation.setFrequencyLow(data);
            case 0x4087 -> modulation.setFrequencyHighAndHalt(data);
            case 0x4088 -> modulation.writeTable(data);
            case 0x4089 -> {
                boolean nextWaveWriteEnabled = (value & 0x80) != 0;
                // The value is latched only when writes switch from off to on, so it keeps the
                // sample that was playing at that moment.
                if (nextWaveWriteEnabled && !waveWriteEnabled) {
                    heldWaveValue = currentWaveValue();
                }
                waveWriteEnabled = nextWaveWriteEnabled;
                masterVolume = value & 0x03;
            }
            case 0x408A -> envelopeSpeed = value & 0xFF;
            default -> {
            }
        }
        // Any accepted write can change halting or the modulation unit's need for clocking, so the
        // idle flag is recomputed here.
        refreshClockIdle();
    }

    void clockCpuCycle() {
        if (clockIdle) {
            return;
        }
        // Envelopes and modulation are clocked before the wave check, so the modulation unit still
        // runs while the wave is halted or has frequency 0.
        clockEnvelopes();
        modulation.clockCpuCycle();
        if (!soundIoEnabled || waveHalted || frequency == 0) {
            return;
        }
        int pitch = modulation.modulatedWavePitch(frequency, modulationEnvelope.readGain());
        // A pitch of 0x10000 advances one entry every 64 cycles against the 0x400000 period, or
        // 4096 cycles per pass through the 64-entry table.
        waveAccumulator += pitch & 0xFFFFF;
        while (waveAccumulator >= WAVE_ACCUMULATOR_PERIOD) {
            waveAccumulator -= WAVE_ACCUMULATOR_PERIOD;
            wavePosition = (wavePosition + 1) & 63;
        }
    }

    @Override
    public double sample(double sampleIndex) {
        // Output is 0 whenever sound I/O is off or the volume envelope gain is 0.
        int gain = volumeEnvelope.outputGain();
        if (!soundIoEnabled || gain == 0) {
            return 0.0;
        }
        int value = waveWriteEnabled ? heldWaveValue : currentWaveValue();
        // Maps 0..63 to -1..+1. For example, entry 0 with gain 16 and master volume 2 gives -1 ×
        // 0.5 × 0.5 = -0.25.
        double normalized = (value / 63.0) * 2.0 - 1.0;
        double amplitude = normalized * (gain / 32.0) * masterVolumeScale();
        return amplitude;
    }

    /**
     * Field order here is the format that loadState reads back. A new field must be appended in
     * both methods together with a STATE_VERSION bump.
     */
    byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(STATE_MAGIC);
            output.writeInt(STATE_VERSION);
            output.write(wave);
            output.writeBoolean(soundIoEnabled);
            output.writeBoolean(waveWriteEnabled);
            output.writeBoolean(waveHalted);
            output.writeBoolean(envelopesHalted);
            output.writeInt(frequency);
            output.writeInt(masterVolume);
            output.writeInt(envelopeSpeed);
            output.writeInt(heldWaveValue);
            output.writeInt(wavePosition);
            output.writeLong(waveAccumulator);
            volumeEnvelope.writeState(output);
            modulationEnvelope.writeState(output);
            modulation.writeState(output);
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo guardar estado audio FDS", e);
        }
    }

    void loadState(byte[] state) {
        // A null or empty state is ignored and leaves the channel unchanged.
        if (state == null || state.length == 0) {
            return;
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(state));
            int magic = input.readInt();
            int version = input.readInt();
            if (magic != STATE_MAGIC || version < MIN_STATE_VERSION || version > STATE_VERSION) {
                throw new IllegalArgumentException("Estado audio FDS incompatible");
            }
            input.readFully(wave);
            soundIoEnabled = input.readBoolean();
            waveWriteEnabled = input.readBoolean();
            waveHalted = input.readBoolean();
            // The short-circuit reads this byte only from version 3 on; older states get false and
            // consume nothing.
            envelopesHalted = version >= 3 && input.readBoolean();
            if (version == 1) {
                // Version 1 stored a plain 6-bit volume, which is rebuilt by writing a control
                // byte with bit 7 set together with that volume.
                int legacyVolume = input.readInt() & 0x3F;
                frequency = input.readInt() & 0xFFF;
                masterVolume = input.readInt() & 0x03;
                // Older states stored the position as a double. For example, 5.25 becomes entry 5
                // with an accumulator of 0x100000, a quarter of the period.
                double legacyPosition = input.readDouble();
                wavePosition = ((int) legacyPosition) & 63;
                waveAccumulator = Math.round((legacyPosition - Math.floor(legacyPosition)) * WAVE_ACCUMULATOR_PERIOD);
                heldWaveValue = currentWaveValue();
                envelopeSpeed = 0;
                volumeEnvelope.writeControl(0x80 | legacyVolume);
            } else {
                frequency = input.readInt() & 0xFFF;
                masterVolume = input.readInt() & 0x03;
                envelopeSpeed = input.readInt() & 0xFF;
                heldWaveValue = version >= 5 ? input.readInt() & 0x3F : currentWaveValue();
                if (version >= 7) {
                    wavePosition = input.readInt() & 63;
                    // floorMod keeps the accumulator in [0, period) even if the saved value is
                    // negative or too large.
                    waveAccumulator = Math.floorMod(input.readLong(), WAVE_ACCUMULATOR_PERIOD);
                } else {
                    double legacyPosition = input.readDouble();
                    wavePosition = ((int) legacyPosition) & 63;
                    waveAccumulator = Math.round((legacyPosition - Math.floor(legacyPosition)) * WAVE_ACCUMULATOR_PERIOD);
                }
                volumeEnvelope.readState(input);
                modulationEnvelope.readState(input);
                // The version flags tell the modulation unit which older layout to expect.
                modulation.readState(input, version < 4, version >= 6, version >= 7);
            }
            // clockIdle is never saved, so it is derived from the restored fields.
            refreshClockIdle();
        } catch (Exception e) {
            throw new IllegalArgumentException("No se pudo cargar estado audio FDS", e);
        }
    }

    private void clockEnvelopes() {
        // An envelope speed of 0 freezes both envelopes, as do the gating conditions that also
        // stop the wave.
        if (!soundIoEnabled || waveHalted || envelopesHalted || envelopeSpeed == 0) {
            return;
        }
        volumeEnvelope.clockCpuCycle(envelopeSpeed);
        modulationEnvelope.clockCpuCycle(envelopeSpeed);
    }

    private void refreshClockIdle() {
        // The channel is idle only when the wave cannot run and the modulation unit reports it
        // needs no clock.
        clockIdle = (!soundIoEnabled || waveHalted) && !modulation.requiresCpuClock();
    }

    private int readWaveRam(int offset) {
        // With writes disabled, the address is ignored: reading 0x4041 at position 10 returns
        // wave[10] with bit 6 set.
        int effectiveOffset = waveWriteEnabled ? offset : currentWaveIndex();
        return READ_OPEN_BUS_BITS | (wave[effectiveOffset] & 0x3F);
    }

    private int readGain(FdsEnvelopeUnit envelope) {
        return READ_OPEN_BUS_BITS | envelope.readGain();
    }

    private double masterVolumeScale() {
        // Master volume 0 to 3 selects scale 1, 2/3, 1/2 or 2/5.
        return switch (masterVolume & 0x03) {
            case 0 -> 1.0;
            case 1 -> 2.0 / 3.0;
            case 2 -> 0.5;
            default -> 0.4;
        };
    }

    private int currentWaveValue() {
        return wave[currentWaveIndex()] & 0x3F;
    }

    private int currentWaveIndex() {
        return wavePosition & 63;
    }
}
