/*
 * Models four DMA channels whose source, destination, count and mode registers are reached through
 * writeControl and readControl at offsets inside a 64-byte window. A channel with start vector 0
 * runs its block at once when its mode byte is written, capped at 0x10000 units. A channel given a
 * nonzero vector through setStartVector instead moves one unit per matching transferForVector
 * call, and its vector is cleared when its count reaches zero. Each unit reads the bus at the
 * source, writes the destination and steps the addresses as the mode selects, wrapping to 24 bits,
 * and saveState and loadState round-trip all registers and counters.
 */
package core.neogeopocket.shared.dma;

import core.neogeopocket.shared.memory.MemoryBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * DMA interno del NGP.
 *
 * <p>Conserva los registros de origen, destino, cuenta y modo de cada canal y
 * ejecuta por software cada canal sin vector de inicio al escribir su modo,
 * limitando la cantidad de unidades de transferencia de una orden a 64 Ki.
 */
public final class DmaUnit {

    private static final int CHANNELS = 4;
    /**
     * Caps the units one mode write can run; counts written through writeControl are 16-bit, so
     * only a count restored by loadState can reach this cap.
     */
    private static final int MAX_SOFTWARE_TRANSFER_UNITS = 0x10000;

    /**
     * Offsets inside the 64-byte window; each mode byte sits two bytes after its channel's count,
     * e.g. channel 1 count at 0x24 and mode at 0x26.
     */
    private static final int[] SOURCE_CONTROL = {0x00, 0x04, 0x08, 0x0C};
    private static final int[] DEST_CONTROL = {0x10, 0x14, 0x18, 0x1C};
    private static final int[] COUNT_CONTROL = {0x20, 0x24, 0x28, 0x2C};
    private static final int[] MODE_CONTROL = {0x22, 0x26, 0x2A, 0x2E};

    private final MemoryBus bus;
    private final int[] source = new int[CHANNELS];
    private final int[] destination = new int[CHANNELS];
    private final int[] count = new int[CHANNELS];
    private final int[] mode = new int[CHANNELS];
    /**
     * Zero marks a software-started channel; any other value ties the channel to that vector in
     * transferForVector.
     */
    private final int[] startVector = new int[CHANNELS];
    /**
     * Bumped once when a software run starts and again in decrementCount each time a block
     * finishes.
     */
    private long transfers;
    private long units;

    public DmaUnit(MemoryBus bus) {
        this.bus = bus;
    }

    public void reset() {
        Arrays.fill(source, 0);
        Arrays.fill(destination, 0);
        Arrays.fill(count, 0);
        Arrays.fill(mode, 0);
        Arrays.fill(startVector, 0);
        transfers = 0L;
        units = 0L;
    }

    public void setStartVector(int channel, int vector) {
        // Only the low 8 bits are kept and out-of-range channels are ignored; setting 0 returns
        // the channel to start-on-mode-write.
        if (channel >= 0 && channel < CHANNELS) startVector[channel] = vector & 0xFF;
    }

    public int startVector(int channel) {
        return channel >= 0 && channel < CHANNELS ? startVector[channel] : 0;
    }

    public void writeControl(int offset, int value, int sizeBytes) {
        int channel;
        // Only the low 6 bits select a register, so 0x62 reaches the same mode byte as 0x22.
        int modeOffset = offset & 63;
        // Each register answers only to its own access size (4 bytes for addresses, 2 for count, 1
        // for mode); any other size is silently dropped.
        if ((channel = channelFor(SOURCE_CONTROL, modeOffset)) >= 0 && sizeBytes == 4) {
            source[channel] = value & 0x00FF_FFFF;
            return;
        }
        if ((channel = channelFor(DEST_CONTROL, modeOffset)) >= 0 && sizeBytes == 4) {
            destination[channel] = value & 0x00FF_FFFF;
            return;
        }
        if ((channel = channelFor(COUNT_CONTROL, modeOffset)) >= 0 && sizeBytes == 2) {
            count[channel] = value & 0xFFFF;
            return;
        }
        if ((channel = channelFor(MODE_CONTROL, modeOffset)) >= 0 && sizeBytes == 1) {
            mode[channel] = value & 0xFF;
            // Count must be written before mode, because the software run reads the count at this
            // moment.
            if (startVector[channel] == 0) runSoftwareTransfer(channel);
        }
    }

    public int readControl(int offset, int sizeBytes) {
        int channel;
        int modeOffset = offset & 63;
        if ((channel = channelFor(SOURCE_CONTROL, modeOffset)) >= 0 && sizeBytes == 4) return source[channel];
        if ((channel = channelFor(DEST_CONTROL, modeOffset)) >= 0 && sizeBytes == 4) return destination[channel];
        if ((channel = channelFor(COUNT_CONTROL, modeOffset)) >= 0 && sizeBytes == 2) return count[channel];
        if ((channel = channelFor(MODE_CONTROL, modeOffset)) >= 0 && sizeBytes == 1) return mode[channel];
        // Unknown offsets and wrong access sizes read as 0.
        return 0;
    }

    public boolean transferForVector(int vector) {
        return transferForVector(vector, null);
    }

    /** Ejecuta como máximo una unidad DMA para el vector y notifica el canal si su cuenta llega a cero. */
    public boolean transferForVector(int vector, IntConsumer completedChannelCallback) {
        int finalVector = vector & 0xFF;
        // Vector 0 never matches, since 0 means the channel has no start vector.
        if (finalVector == 0) return false;
        // If several channels share the vector, only the lowest-numbered one moves a unit.
        for (int channel = 0; channel < CHANNELS; channel++) {
            if (startVector[channel] == finalVector) {
                transferUnit(channel);
                // A count of zero after the unit means the block ended and decrementCount has
                // already cleared this channel's vector.
                if (count[channel] == 0 && completedChannelCallback != null) {
                    completedChannelCallback.accept(channel);
                }
                return true;
            }
        }
        return false;
    }

    public byte[] saveState() {
        try {
            var out = new ByteArrayOutputStream();
            var data = new DataOutputStream(out);
            for (int channel = 0; channel < CHANNELS; channel++) {
                data.writeInt(source[channel]);
                data.writeInt(destination[channel]);
                data.writeInt(count[channel]);
                data.writeInt(mode[channel]);
                data.writeInt(startVector[channel]);
            }
            data.writeLong(transfers);
            data.writeLong(units);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException("No se pudo guardar estado DMA NGP", ex);
        }
    }

    public void loadState(byte[] bytes) {
        try {
            var in = new DataInputStream(new ByteArrayInputStream(bytes));
            for (int channel = 0; channel < CHANNELS; channel++) {
                source[channel] = in.readInt();
                destination[channel] = in.readInt();
                count[channel] = in.readInt();
                mode[channel] = in.readInt();
                startVector[channel] = in.readInt();
            }
            // States that end before the counters load with the counters set to zero.
            transfers = in.available() >= 8 ? in.readLong() : 0L;
            units = in.available() >= 8 ? in.readLong() : 0L;
        } catch (IOException ex) {
            throw new IllegalArgumentException("Estado DMA NGP incompatible", ex);
        }
    }

    public String debugSummary() {
        return String.format("dma transfers=%d units=%d ch0=%s ch1=%s ch2=%s ch3=%s",
                transfers, units, channelSummary(0), channelSummary(1), channelSummary(2), channelSummary(3));
    }

    private void runSoftwareTransfer(int channel) {
        int configured = count[channel];
        // Count 0 runs nothing here, while the vector path treats 0 as 0x10000; count 0x0010 runs
        // exactly 16 units.
        int maxUnits = configured == 0 ? 0 : Math.min(configured, MAX_SOFTWARE_TRANSFER_UNITS);
        if (maxUnits == 0) return;
        transfers++;
        while (maxUnits-- > 0 && count[channel] != 0) transferUnit(channel);
    }

    private void transferUnit(int channel) {
        int size = transferSizeBytes(mode[channel]);
        // Mode bits 0-1 pick the unit size and bits 2-4 the address stepping; e.g. mode 0x11 gives
        // 2-byte units with both addresses rising by 2.
        int extensionMode = (mode[channel] >>> 2) & 0x07;
        // Extension 7 touches no bus memory: only the source rises by one and the count still
        // drops.
        if (extensionMode == 7) {
            source[channel] = add24(source[channel], 1);
            decrementCount(channel);
            return;
        }
        int value = readValue(source[channel], size);
        writeValue(destination[channel], value, size);
        switch (extensionMode) {
            case 0 -> destination[channel] = add24(destination[channel], size);
            case 1 -> destination[channel] = add24(destination[channel], -size);
            case 2 -> source[channel] = add24(source[channel], size);
            case 3 -> source[channel] = add24(source[channel], -size);
            case 4 -> {
                source[channel] = add24(source[channel], size);
                destination[channel] = add24(destination[channel], size);
            }
            case 5 -> {
                source[channel] = add24(source[channel], -size);
                destination[channel] = add24(destination[channel], -size);
            }
            default -> {
                // Extensiones reservadas: los 24 bits de dirección permanecen intactos.
            }
        }
        decrementCount(channel);
    }

    private void decrementCount(int channel) {
        // A zero count is taken as 0x10000, so it wraps to 0xFFFF and the block ends only when the
        // count steps from 1 to 0.
        int decremented = (count[channel] == 0 ? 0x10000 : count[channel]) - 1;
        count[channel] = decremented & 0xFFFF;
        units++;
        if (decremented == 0) {
            // Fin de bloque: el canal queda sin vector de inicio.
            startVector[channel] = 0;
            transfers++;
        }
    }

    private int readValue(int address, int size) {
        return switch (size) {
            case 1 -> bus.read8(address);
            case 2 -> bus.read16(address);
            default -> bus.read32(address);
        };
    }

    private void writeValue(int address, int value, int size) {
        switch (size) {
            case 1 -> bus.write8(address, value);
            case 2 -> bus.write16(address, value);
            default -> bus.write32(address, value);
        }
    }

    /**
     * Returns the index of the matching offset, or -1 when none matches.
     */
    private static int channelFor(int[] registers, int offset) {
        for (int channel = 0; channel < registers.length; channel++) {
            if (registers[channel] == offset) return channel;
        }
        return -1;
    }

    private String channelSummary(int channel) {
        return String.format("s=%06X d=%06X c=%04X m=%02X v=%02X",
                source[channel], destination[channel], count[channel], mode[channel], startVector[channel]);
    }

    /**
     * Wraps into 24 bits, e.g. add24(0xFFFFFF, 1) is 0 and add24(0, -2) is 0xFFFFFE.
     */
    private static int add24(int value, int delta) { return (value + delta) & 0x00FF_FFFF; }

    private static int transferSizeBytes(int mode) {
        // Size codes 2 and 3 both give 4-byte units.
        return switch (mode & 0x03) {
            case 0 -> 1;
            case 1 -> 2;
            default -> 4;
        };
    }
}
