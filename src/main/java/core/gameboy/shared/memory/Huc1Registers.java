/*
 * Switches the external RAM window between banked RAM and an infrared mode, chosen when
 * writeSelect gets a low nibble of 0x0E; any other nibble returns to RAM. In infrared mode reads
 * give 0xC0 and writes only set the output flag from bit 0. The caller supplies the RAM array and
 * bank on every access.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class Huc1Registers implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean infraredMode;
    private boolean infraredOutputEnabled;

    void writeSelect(int value) {
        infraredMode = (value & 0x0F) == 0x0E;
    }

    int read(int address, byte[] eram, int ramBank) {
        return infraredMode ? 0xC0 : readRam(address, eram, ramBank);
    }

    void write(int address, int value, byte[] eram, int ramBank) {
        if (infraredMode) {
            infraredOutputEnabled = (value & 0x01) != 0;
        } else {
            writeRam(address, value, eram, ramBank);
        }
    }

    boolean infraredMode() {
        return infraredMode;
    }

    boolean infraredOutputEnabled() {
        return infraredOutputEnabled;
    }

    private int readRam(int address, byte[] eram, int ramBank) {
        if (eram.length == 0) {
            return 0xFF;
        }
        // The address is cut to 13 bits, so bank 1 and 0xA005 give offset 0x2005; offsets past the
        // array read 0xFF.
        int offset = ramBank * 0x2000 + (address & 0x1FFF);
        return offset < eram.length ? eram[offset] & 0xFF : 0xFF;
    }

    private void writeRam(int address, int value, byte[] eram, int ramBank) {
        if (eram.length == 0) {
            return;
        }
        int offset = ramBank * 0x2000 + (address & 0x1FFF);
        if (offset < eram.length) {
            eram[offset] = (byte) value;
        }
    }
}
