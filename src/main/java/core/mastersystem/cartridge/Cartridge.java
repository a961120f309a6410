/*
 * Emulates a Sega-mapper cartridge as the CPU sees it: read and write translate a 16-bit address
 * through three bank registers, or into battery RAM, and return or store one byte. The bank
 * registers and ramControl are changed only by writeMapperRegister, reset, and loadState. ramUsed
 * records whether the RAM ever mattered, and both saveRam and saveState check it. Battery RAM can
 * be carried across sessions with saveRam and loadRam. The whole mapper, with its RAM, is
 * snapshotted by saveState and loadState. The option queries always give fixed answers.
 */
package core.mastersystem.cartridge;

import core.mastersystem.common.SmsConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Cartridge with the standard Sega mapper: three 16 KB ROM slots paged through 0xFFFD-0xFFFF
 * (the first 1 KB always shows bank 0) and up to 32 KB of battery-backed RAM mapped over slot 2
 * when bit 3 of 0xFFFC is set, bit 2 choosing its 16 KB half. Small ROMs simply mirror across
 * the slots.
 *
 * <p>The per-game options (PAL timing, BIOS table addresses, full TMS sprites, paddle and Light
 * Phaser) describe the console and peripherals a game expects rather than anything stored in the
 * ROM, so a plain cartridge reports the ordinary setup: NTSC, no BIOS tables, standard sprites,
 * a control pad and no Light Phaser.
 */
public final class Cartridge {
    /**
     * RAM halves are the size of a ROM slot, so one half fills the slot-2 window exactly.
     */
    private static final int RAM_BANK_SIZE = SmsConstants.ROM_BANK_SIZE;
    /**
     * Every state begins with this magic and version, and loadState rejects any state whose first
     * two ints differ from them.
     */
    private static final int STATE_MAGIC = 0x534D4354; // SMCT
    private static final int STATE_VERSION = 1;

    private final byte[] rom;
    private final int bankCount;
    /**
     * Two halves of RAM_BANK_SIZE bytes each; ramOffset picks one with bit 2 of ramControl.
     */
    private final byte[] ram = new byte[RAM_BANK_SIZE * 2];
    /**
     * Holds the raw byte written to each slot register, 0-255. romByte reduces it modulo bankCount
     * only when reading, so a value larger than the ROM wraps around.
     */
    private final int[] banks = new int[3];
    /**
     * Raw byte from 0xFFFC: bit 3 maps RAM into slot 2, and bit 2 picks the upper half.
     */
    private int ramControl;
    /** True once the program enabled the RAM or a save was loaded; only then is RAM saved. */
    private boolean ramUsed;

    public Cartridge(byte[] rom) {
        if (rom == null || rom.length == 0) {
            throw new IllegalArgumentException("ROM SMS vacia");
        }
        // The ROM is cloned, so later changes to the caller's array do not alter what the
        // cartridge reads.
        this.rom = rom.clone();
        // Ceiling division: a 40 KB ROM gives 3 banks, and a 48 KB ROM also gives 3.
        this.bankCount = Math.max(1, (rom.length + SmsConstants.ROM_BANK_SIZE - 1) / SmsConstants.ROM_BANK_SIZE);
        // Starts with the power-on mapping of banks 0, 1 and 2.
        reset();
    }

    /** Mapper registers return to banks 0, 1, 2 with RAM unmapped; RAM contents are kept. */
    public void reset() {
        banks[0] = 0;
        banks[1] = 1;
        banks[2] = 2;
        ramControl = 0;
    }

    public int read(int address) {
        int a = address & 0xFFFF;
        if (a < 0x0400) {
            return romByte(0, a);
        }
        if (a < 0x4000) {
            // Slot 0 starts at address 0, so the address is already the offset into the bank.
            return romByte(banks[0], a);
        }
        if (a < 0x8000) {
            return romByte(banks[1], a - 0x4000);
        }
        if (a < 0xC000) {
            // While RAM is mapped it hides banks[2] completely; the bank register keeps its value
            // and takes effect again once bit 3 is cleared.
            if (isRamMapped()) {
                return ram[ramOffset(a)] & 0xFF;
            }
            return romByte(banks[2], a - 0x8000);
        }
        // This class maps nothing at 0xC000 and above, so reads there give 0xFF and writes there
        // are ignored.
        return 0xFF;
    }

    /** Only mapped cartridge RAM takes writes below 0xC000; ROM ignores them. */
    public void write(int address, int value) {
        int a = address & 0xFFFF;
        if (a >= 0x8000 && a < 0xC000 && isRamMapped()) {
            ram[ramOffset(a)] = (byte) value;
        }
    }

    /** 0xFFFC is RAM control, 0xFFFD-0xFFFF select the banks of slots 0-2. */
    public void writeMapperRegister(int address, int value) {
        int data = value & 0xFF;
        switch (address & 0xFFFF) {
            case 0xFFFC -> {
                // Once ramUsed is set it stays true, even after RAM is unmapped or reset runs, so
                // a game's save survives.
                ramControl = data;
                if (isRamMapped()) {
                    ramUsed = true;
                }
            }
            case 0xFFFD -> banks[0] = data;
            case 0xFFFE -> banks[1] = data;
            case 0xFFFF -> banks[2] = data;
            default -> {
                // Other addresses are plain work RAM.
            }
        }
    }

    /** Battery RAM image, or an empty array when the game never used cartridge RAM. */
    public byte[] saveRam() {
        // A clone is returned, so the caller cannot change live RAM through it.
        return ramUsed ? ram.clone() : new byte[0];
    }

    public void loadRam(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // RAM is cleared first, so an image shorter than 32 KB leaves zeros after its end. A
        // longer image is cut to 32 KB.
        Arrays.fill(ram, (byte) 0);
        System.arraycopy(data, 0, ram, 0, Math.min(data.length, ram.length));
        ramUsed = true;
    }

    public byte[] saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(STATE_MAGIC);
            out.writeInt(STATE_VERSION);
            out.writeInt(banks[0]);
            out.writeInt(banks[1]);
            out.writeInt(banks[2]);
            out.writeInt(ramControl);
            out.writeBoolean(ramUsed);
            // A state is 25 bytes when RAM was never used, and 25 plus 32768 bytes otherwise.
            if (ramUsed) {
                out.write(ram);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar estado del cartucho SMS", e);
        }
    }

    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            if (in.readInt() != STATE_MAGIC || in.readInt() != STATE_VERSION) {
                throw new IllegalArgumentException("Estado de cartucho SMS incompatible");
            }
            // Every field is read into locals before any is stored. A truncated state raises
            // EOFException, which becomes IllegalArgumentException and leaves the cartridge
            // unchanged.
            int bank0 = in.readInt() & 0xFF;
            int bank1 = in.readInt() & 0xFF;
            int bank2 = in.readInt() & 0xFF;
            int control = in.readInt() & 0xFF;
            boolean used = in.readBoolean();
            // When the saved flag is false this buffer stays all zeros, so loading such a state
            // clears the RAM.
            byte[] savedRam = new byte[ram.length];
            if (used) {
                in.readFully(savedRam);
            }
            banks[0] = bank0;
            banks[1] = bank1;
            banks[2] = bank2;
            ramControl = control;
            ramUsed = used;
            System.arraycopy(savedRam, 0, ram, 0, ram.length);
        } catch (IOException e) {
            throw new IllegalArgumentException("Estado de cartucho SMS incompatible", e);
        }
    }

    public String debugSummary() {
        return String.format("cart rom=%dKB banks=%02X/%02X/%02X ramControl=%02X ramUsed=%s",
                rom.length / 1024, banks[0], banks[1], banks[2], ramControl, ramUsed);
    }

    public boolean usesPalTiming() {
        return false;
    }

    public boolean usesBootTableAddresses() {
        return false;
    }

    public boolean usesFullTmsSprites() {
        return false;
    }

    public boolean usesJapanesePaddle() {
        return false;
    }

    /** Horizontal latch offset for a Light Phaser game; -1 when the game takes no Light Phaser. */
    public int lightPhaserHOffset() {
        return -1;
    }

    private boolean isRamMapped() {
        return (ramControl & 0x08) != 0;
    }

    private int ramOffset(int address) {
        // Example: with bit 2 set, address 0x8123 maps to 0x4000 + 0x123 = 0x4123.
        int half = (ramControl & 0x04) != 0 ? RAM_BANK_SIZE : 0;
        return half + (address - 0x8000);
    }

    private int romByte(int bank, int offset) {
        // Example: with a 48 KB ROM (bankCount 3), bank register 5 selects bank 5 % 3 = 2. With an
        // 8 KB ROM, offset 0x2000 in bank 0 gives index 0x2000 % 0x2000 = 0, which mirrors the
        // ROM.
        int index = (bank % bankCount) * SmsConstants.ROM_BANK_SIZE + offset;
        // A ROM that is not a whole number of banks mirrors its last partial bank.
        return rom[index % rom.length] & 0xFF;
    }
}
