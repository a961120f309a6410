/*
 * Emulates the MBC7 register block, where address bits 4-7 pick a register. The accelerometer
 * registers return values latched from the host tilt, and register 8 drives a bit-serial EEPROM
 * whose words live in the caller's battery array. The EEPROM side is a state machine that advances
 * on rising clock edges while chip select stays high. It waits for a start bit and shifts in a
 * 10-bit command. It then streams out a read or shifts in write data, or idles in state 5 until
 * chip select drops.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;
import java.util.Arrays;

/**
 * MBC7 registers that latch accelerometer readings from host tilt and expose a
 * serial EEPROM command stream.
 */
final class Mbc7Registers implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 0x8000 is the centered reading reported after a reset.
     */
    private int latchedX = 0x8000;
    private int latchedY = 0x8000;
    /**
     * Host tilt is transient and reaches the registers only when a latch happens.
     */
    private transient int tiltX;
    private transient int tiltY;
    /**
     * Pin bits are 0x80 chip select, 0x40 clock, 0x02 data in and 0x01 data out; data out starts
     * high.
     */
    private int eepromPins = 0x01;
    private boolean writeEnabled;
    /**
     * State 0 waits for a start bit, 1 reads the command, 2 streams a read, 3 and 4 take write
     * data, and 5 means done.
     */
    private int serialState;
    private int serialShift;
    private int serialBits;
    private int serialAddress;
    private boolean accelerometerLatchArmed;

    int read(int address) {
        return switch (address >> 4 & 0x0F) {
            case 2 -> latchedX & 0xFF;
            case 3 -> (latchedX >> 8) & 0xFF;
            case 4 -> latchedY & 0xFF;
            case 5 -> (latchedY >> 8) & 0xFF;
            case 6 -> 0;
            case 8 -> eepromPins & 0xC3;
            default -> 0xFF;
        };
    }

    void write(int address, int value, byte[] battery) {
        int data = value & 0xFF;
        switch (address >> 4 & 0x0F) {
            case 0 -> {
                // A 0x55 write recenters both axes and arms the latch; a later 0xAA at register 1
                // latches exactly once.
                if (data == 0x55) {
                    latchedX = 0x8000;
                    latchedY = 0x8000;
                    accelerometerLatchArmed = true;
                }
            }
            case 1 -> {
                if (data == 0xAA && accelerometerLatchArmed) {
                    // Readings count down from 0x81D0 as tilt grows: a tilt of 100 latches 0x81D0
                    // - 100 = 0x816C.
                    latchedX = 0x81D0 - tiltX;
                    latchedY = 0x81D0 - tiltY;
                    accelerometerLatchArmed = false;
                }
            }
            case 8 -> writeEeprom(data, battery);
            default -> {
            }
        }
    }

    void setTilt(int x, int y) {
        // Clamping to ±112 keeps latched values within 0x81D0 ± 0x70.
        tiltX = Math.max(-112, Math.min(112, x));
        tiltY = Math.max(-112, Math.min(112, y));
    }

    private void writeEeprom(int data, byte[] battery) {
        int previous = eepromPins;
        // Data out is kept from the previous value; chip select, clock and data in come from the
        // write.
        eepromPins = (previous & 0x01) | (data & 0xC2);
        boolean chipSelect = (data & 0x80) != 0;
        boolean clock = (data & 0x40) != 0;
        // Dropping chip select, or raising it from low, resets the serial engine and raises data
        // out.
        if (!chipSelect || (previous & 0x80) == 0) {
            serialState = 0;
            serialBits = 0;
            serialShift = 0;
            eepromPins |= 0x01;
        }
        // Only a rising clock edge while selected shifts a bit.
        if (!chipSelect || !clock || (previous & 0x40) != 0) {
            return;
        }
        int dataIn = (data >> 1) & 1;
        if (serialState == 0) {
            if (dataIn != 0) {
                serialState = 1;
                serialBits = 0;
                serialShift = 0;
            }
            return;
        }
        if (serialState == 1) {
            serialShift = (serialShift << 1) | dataIn;
            serialBits++;
            // The ten bits are two opcode bits and eight address bits. For example, a start bit
            // followed by 10 0000 0101 gives 0x205, a read of word 5.
            if (serialBits == 10) {
                decodeCommand(battery);
            }
            return;
        }
        if (serialState == 2) {
            // Data out shows bit 15 before the shift, so each word leaves most significant bit
            // first. After 16 bits the address advances, wrapping at 128, and the next word loads,
            // so reads can continue sequentially.
            eepromPins = (eepromPins & ~0x01) | ((serialShift >> 15) & 1);
            serialShift = (serialShift << 1) & 0xFFFF;
            serialBits++;
            if (serialBits == 16) {
                serialAddress = (serialAddress + 1) & 0x7F;
                serialShift = readWord(battery, serialAddress);
                serialBits = 0;
            }
            return;
        }
        if (serialState == 3 || serialState == 4) {
            serialShift = (serialShift << 1) | dataIn;
            serialBits++;
            if (serialBits == 16) {
                // Without the write enable, the data is shifted in but discarded.
                if (writeEnabled) {
                    if (serialState == 4) {
                        for (int address = 0; address < 128; address++) {
                            writeWord(battery, address, serialShift);
                        }
                    } else {
                        writeWord(battery, serialAddress, serialShift);
                    }
                }
                serialState = 5;
                eepromPins |= 0x01;
            }
        }
    }

    private void decodeCommand(byte[] battery) {
        int command = serialShift;
        serialAddress = command & 0x7F;
        serialBits = 0;
        serialShift = 0;
        // Opcode 1 writes, 2 reads and 3 erases one word; opcode 0 uses address bits 6-7 as a
        // sub-command.
        int opcode = command >> 8;
        if (opcode == 0x01) {
            serialState = 3;
            return;
        }
        if (opcode == 0x02) {
            serialState = 2;
            serialShift = readWord(battery, serialAddress);
            // A read starts with data out low, ahead of the first word bit.
            eepromPins &= ~0x01;
            return;
        }
        if (opcode == 0x03) {
            if (writeEnabled) {
                writeWord(battery, serialAddress, 0xFFFF);
            }
        } else {
            // Sub-command 0 disables writes, 1 is write-all, 2 is erase-all and 3 enables writes.
            int extended = (command >> 6) & 0x03;
            if (extended == 0) {
                writeEnabled = false;
            } else if (extended == 1) {
                serialState = 4;
                return;
            } else if (extended == 2) {
                if (writeEnabled) {
                    Arrays.fill(battery, (byte) 0xFF);
                }
            } else if (extended == 3) {
                writeEnabled = true;
            }
        }
        serialState = 5;
        eepromPins |= 0x01;
    }

    private static int readWord(byte[] battery, int address) {
        // Words are big-endian at offset address*2, so 128 words need 256 battery bytes.
        int offset = address * 2;
        return ((battery[offset] & 0xFF) << 8) | (battery[offset + 1] & 0xFF);
    }

    private static void writeWord(byte[] battery, int address, int value) {
        int offset = address * 2;
        battery[offset] = (byte) (value >> 8);
        battery[offset + 1] = (byte) value;
    }
}
