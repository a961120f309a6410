/*
 * Emulates the Game Gear I/O registers on ports 0x01 to 0x06, matched by the port's low byte, for
 * parallel data and control, serial data and control, and stereo control. Writes store masked
 * values and reads return them, except that port 0x04 reads as 0, port 0x05 reads a status built
 * from serial control, and port 0x06 reads 0xFF through the default case. handlesInput and
 * handlesOutput let the caller route these ports here. State is five ints in a fixed order.
 */
package core.mastersystem.memory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameGearIoPorts {
    private int parallelData = 0x7F;
    private int parallelControl = 0xFF;
    private int serialData;
    private int serialControl;
    private int stereoControl = 0xFF;

    public void reset() {
        parallelData = 0x7F;
        parallelControl = 0xFF;
        serialData = 0x00;
        serialControl = 0x00;
        stereoControl = 0xFF;
    }

    public int input(int port) {
        // Only the low byte selects the register, so port 0x1201 reads as 0x01.
        return switch (port & 0xFF) {
            case 0x01 -> parallelData & 0x7F;
            case 0x02 -> parallelControl & 0xFF;
            case 0x03 -> serialData & 0xFF;
            case 0x04 -> 0x00;
            case 0x05 -> serialStatus();
            default -> 0xFF;
        };
    }

    public void output(int port, int value) {
        int data = value & 0xFF;
        switch (port & 0xFF) {
            // Bit 7 of parallel data is dropped on write.
            case 0x01 -> parallelData = value & 0x7F;
            case 0x02 -> parallelControl = data;
            case 0x03 -> serialData = data;
            // Only bits 3 to 7 are kept, so writing 0xFF stores 0xF8.
            case 0x05 -> serialControl = value & 0xF8;
            case 0x06 -> stereoControl = data;
            // Writes to port 0x04 are accepted by handlesOutput but land here.
            default -> {
                // Los demás puertos se ignoran.
            }
        }
    }

    public boolean handlesInput(int port) {
        int value = port & 0xFF;
        return value >= 0x01 && value <= 0x06;
    }

    public boolean handlesOutput(int port) {
        int value = port & 0xFF;
        return value >= 0x01 && value <= 0x06;
    }

    public int stereoControl() {
        return stereoControl & 0xFF;
    }

    public void saveState(DataOutputStream out) throws IOException {
        out.writeInt(parallelData);
        out.writeInt(parallelControl);
        out.writeInt(serialData);
        out.writeInt(serialControl);
        out.writeInt(stereoControl);
    }

    /**
     * Reads the same five ints in the order saveState wrote them; input on port 0x01 still returns
     * only bits 0 to 6.
     */
    public void loadState(DataInputStream in) throws IOException {
        parallelData = in.readInt() & 0xFF;
        parallelControl = in.readInt() & 0xFF;
        serialData = in.readInt() & 0xFF;
        serialControl = in.readInt() & 0xF8;
        stereoControl = in.readInt() & 0xFF;
    }

    /**
     * Writing 0xFF to port 0x05 reads back as 0xF8.
     */
    private int serialStatus() {
        // Los bits de estado bajos quedan a cero; se conservan los bits de configuración.
        return serialControl & 0xF8;
    }
}
