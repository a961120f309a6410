/*
 * Emulates a HuC3 register window on top of cartridge RAM: writeSelect picks what the banked area
 * maps to, and read and write dispatch on that choice. RAM access goes to the caller's RAM array.
 * Select 0x0B latches a command and an argument, a write with bit 0 clear to select 0x0D runs it,
 * and select 0x0C reads back the command and a 4-bit response. The commands walk a 256-nibble RTC
 * store through a wrapping access address, and one extended command fills that store from the host
 * clock.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * HuC3 register interface: a select register switches the cartridge RAM window
 * between RAM and the command/response, semaphore and infrared registers that
 * drive a nibble-addressed RTC.
 */
final class Huc3Registers implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each entry holds one 4-bit value, and every index is masked with 0xFF, so addresses wrap at
     * 256.
     */
    private final byte[] rtcNibbles = new byte[256];
    private int select = 0;
    private int accessAddress;
    private int command;
    private int argument;
    private int response;
    private boolean ready = true;
    private boolean infraredOutputEnabled;

    void writeSelect(int value) {
        // Only the low four bits count, so 0x1A selects the same thing as 0x0A.
        select = value & 0x0F;
    }

    int read(int bankedAddress, byte[] returnedRamData, int ramBank) {
        int result = switch (select) {
            // Select 0 reads RAM here, but write ignores it; only 0x0A writes RAM.
            case 0, 0x0A -> readRam(bankedAddress, returnedRamData, ramBank);
            // Example: command 3 with response 5 reads back as 0x80 | 0x30 | 0x05 = 0xB5.
            case 0x0C -> 0x80 | ((command & 0x07) << 4) | (response & 0x0F);
            case 0x0D -> ready ? 0x81 : 0x80;
            case 0x0E -> 0xC0;
            default -> 0xFF;
        };
        return result;
    }

    void write(int bankedAddress, int value, byte[] returnedRamData, int ramBank) {
        int data = value & 0x7F;
        switch (select) {
            case 0x0A -> writeRam(bankedAddress, value & 0xFF, returnedRamData, ramBank);
            case 0x0B -> {
                // Bits 4 to 6 of the value form the command and the low nibble forms its argument,
                // so 0x35 gives command 3 with argument 5.
                command = (data >> 4) & 0x07;
                argument = value & 0x0F;
            }
            case 0x0D -> {
                // Only a value with bit 0 clear runs the latched command.
                if ((value & 0x01) == 0) {
                    executeCommand();
                }
            }
            case 0x0E -> infraredOutputEnabled = (value & 0x01) != 0;
            default -> {}
        }
    }

    /**
     * Returns whether HuC3's infrared output register is enabled.
     */
    boolean infraredOutputEnabled() {
        return infraredOutputEnabled;
    }

    private void executeCommand() {
        ready = false;
        switch (command & 0x07) {
            case 1 -> {
                // Reading returns the current nibble and then post-increments the address, so
                // repeated reads walk consecutive nibbles.
                response = rtcNibbles[accessAddress & 0xFF] & 0x0F;
                accessAddress = (accessAddress + 1) & 0xFF;
            }
            case 2 -> response = 1;
            case 3 -> {
                rtcNibbles[accessAddress & 0xFF] = (byte) (argument & 0x0F);
                response = argument & 0x0F;
                accessAddress = (accessAddress + 1) & 0xFF;
            }
            // Commands 4 and 5 set the low and the high nibble of the access address and echo that
            // nibble. For example, from address 0x3A, command 5 with argument 7 gives address 0x7A
            // and response 7.
            case 4 -> response = (accessAddress = (accessAddress & 0xF0) | (argument & 0x0F)) & 0x0F;
            case 5 -> response = (accessAddress = ((accessAddress & 0x0F) | ((argument & 0x0F) << 4))) >> 4 & 0x0F;
            case 6 -> executeExtended(argument & 0x0F);
            default -> response = 0x0F;
        }
        ready = true;
    }

    private void executeExtended(int extendedCommand) {
        switch (extendedCommand) {
            case 0 -> {
                copyCurrentTimeToRtcWindow();
                response = 0;
            }
            case 1 -> response = 0;
            case 2 -> response = 1;
            case 0x0E -> response = 0;
            default -> response = 0;
        }
    }

    /**
     * Copies the local clock (seconds, minutes of the day and a 12-bit day count)
     * into the RTC nibble window for the extended RTC-update command.
     */
    private void copyCurrentTimeToRtcWindow() {
        LocalDate today = LocalDate.now();
        LocalTime time = LocalTime.now();
        int minutes = time.getHour() * 60 + time.getMinute();
        int days = (int) Math.max(0, today.toEpochDay() & 0x0FFF);
        // Seconds go in nibbles 0-1, minutes in 2-4 and days in 5-7, lowest nibble first. At
        // 13:45:30, the 30 seconds (0x1E) store as E,1 and the 825 minutes (0x339) store as 9,3,3.
        storeLittleEndianNibbles(0x00, time.getSecond(), 2);
        storeLittleEndianNibbles(0x02, minutes, 3);
        storeLittleEndianNibbles(0x05, days, 3);
    }

    private void storeLittleEndianNibbles(int address, int value, int nibbleCount) {
        int remaining = value;
        for (int index = 0; index < nibbleCount; index++) {
            // Bits beyond nibbleCount nibbles are dropped, not stored.
            rtcNibbles[(address + index) & 0xFF] = (byte) (remaining & 0x0F);
            remaining >>= 4;
        }
    }

    private int readRam(int bankedAddress, byte[] returnedRamData, int ramBank) {
        if (returnedRamData.length == 0) {
            return 0xFF;
        }
        // Each bank spans 0x2000 bytes: bank 2 with address 0xA123 gives index 0x4000 + 0x123 =
        // 0x4123. An index past the array, or an empty array, reads as 0xFF.
        int index = ramBank * 0x2000 + (bankedAddress & 0x1FFF);
        return index < returnedRamData.length ? returnedRamData[index] & 0xFF : 0xFF;
    }

    private void writeRam(int bankedAddress, int value, byte[] returnedRamData, int ramBank) {
        if (returnedRamData.length == 0) {
            return;
        }
        int index = ramBank * 0x2000 + (bankedAddress & 0x1FFF);
        // A write past the end of the array is dropped.
        if (index < returnedRamData.length) {
            returnedRamData[index] = (byte) value;
        }
    }
}
