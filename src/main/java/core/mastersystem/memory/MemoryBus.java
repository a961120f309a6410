/*
 * Routes Z80 memory and I/O accesses to the cartridge, 8 KB work RAM, SC-3000 expansion RAM, VDP,
 * PSG, joypads and Game Gear ports, and emulates the light phaser and paddle on the controller
 * ports. Addresses below C000 go to the cartridge unless expansion RAM owns 8000–BFFF, and
 * C000–FFFF mirrors work RAM. Writes to FFFC–FFFF also reach the mapper. clock drives the VDP, the
 * PSG and the paddle's nibble timer. Phaser and paddle presence is fixed from the machine when a
 * cartridge is inserted, so setMachine is meant to come first. Per-port counters feed debugSummary
 * and the Game Gear start heuristic, and saveState/loadState serialize RAM plus whichever
 * peripheral is active.
 */
package core.mastersystem.memory;

import core.mastersystem.audio.Psg;
import core.mastersystem.cartridge.Cartridge;
import core.mastersystem.common.SmsMachine;
import core.mastersystem.cpu.Z80Bus;
import core.mastersystem.input.Joypad;
import core.mastersystem.input.SmsButton;
import core.mastersystem.vdp.Vdp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class MemoryBus implements Z80Bus {
    private final Vdp vdp;
    private final Psg psg;
    private final Joypad joypad1;
    private final Joypad joypad2;
    /**
     * Consulted only when the machine is GAME_GEAR.
     */
    private final GameGearIoPorts gameGearIoPorts = new GameGearIoPorts();
    private Cartridge cartridge;
    /**
     * Mirrored across C000–FFFF by masking with 0x1fff, so E005 and C005 both hit index 0x0005.
     */
    private final byte[] ram = new byte[8192];
    /**
     * Mapped at 8000–BFFF only on SC_3000; index is address & 0x3fff, so 8000 maps to 0 and BFFF
     * to 0x3fff.
     */
    private final byte[] expansionRam = new byte[16384];
    /**
     * Indexed by the low 8 bits of the port; counted for every access before dispatch.
     */
    private final int[] inputPortCounts = new int[256];
    private final int[] outputPortCounts = new int[256];
    private final int[] lastOutputPortValue = new int[256];
    private final StringBuilder debugConsole = new StringBuilder(1024);
    private int debugConsoleControl;
    private long debugConsoleCharCount;
    /**
     * -1 means no aim point; phaserHOffset of -1 means no phaser at all.
     */
    private int phaserX = -1;
    private int phaserY;
    private boolean phaserTrigger;
    /**
     * Keeps a new trigger press visible until finishInputFrame, so a tap shorter than a frame is
     * still read.
     */
    private boolean phaserPulse;
    private int phaserHOffset = -1;
    private boolean paddleConnected;
    /**
     * CPU cycles modulo 200; the first 100 expose the low position nibble, the rest the high one.
     */
    private int paddleClock;
    /**
     * 0–255, reset to centre 0x80.
     */
    private int paddlePosition;
    private SmsMachine machine = SmsMachine.MASTER_SYSTEM;

    public MemoryBus(Vdp vdp, Psg psg, Joypad joypad1, Joypad joypad2) {
        this.vdp = vdp;
        this.psg = psg;
        this.joypad1 = joypad1;
        this.joypad2 = joypad2;
    }

    public void insertCartridge(Cartridge cartridge) {
        this.cartridge = cartridge;
        // Only a Master System gets a phaser offset; -1 disables the phaser elsewhere.
        this.phaserHOffset = machine == SmsMachine.MASTER_SYSTEM ? cartridge.lightPhaserHOffset() : -1;
        this.paddleConnected = machine == SmsMachine.MASTER_SYSTEM && cartridge.usesJapanesePaddle();
    }

    public void setMachine(SmsMachine machine) {
        this.machine = machine == null ? SmsMachine.MASTER_SYSTEM : machine;
    }

    /**
     * Cartridge-derived settings (phaserHOffset, paddleConnected) survive a reset.
     */
    public void reset() {
        java.util.Arrays.fill(ram, (byte) 0);
        java.util.Arrays.fill(expansionRam, (byte) 0);
        clearPhaser();
        paddleClock = 0;
        paddlePosition = 0x80;
        java.util.Arrays.fill(inputPortCounts, 0);
        java.util.Arrays.fill(outputPortCounts, 0);
        java.util.Arrays.fill(lastOutputPortValue, 0);
        gameGearIoPorts.reset();
        debugConsole.setLength(0);
        debugConsoleControl = 0;
        debugConsoleCharCount = 0;
    }

    @Override
    public int read(int address) {
        int a = address & 0xffff;
        // On SC-3000 the 8000–BFFF window is RAM instead of cartridge space.
        if (usesExpansionRam() && a >= 0x8000 && a < 0xC000) {
            return expansionRam[address & 0x3fff] & 0xff;
        }
        if (a < 0xC000) {
            // With no cartridge, reads in this range return 0xff.
            return cartridge == null ? 0xff : cartridge.read(a);
        }
        return ram[address & 0x1fff] & 0xff;
    }

    @Override
    public void write(int address, int value) {
        int a = address & 0xffff;
        int data = value & 0xff;
        if (usesExpansionRam() && a >= 0x8000 && a < 0xC000) {
            expansionRam[address & 0x3fff] = (byte) data;
            return;
        }
        if (a < 0xC000) {
            if (cartridge != null) {
                cartridge.write(a, data);
            }
            return;
        }
        // FFFC–FFFF also land in RAM, so the DFFC–DFFF mirror shows the last mapper writes.
        ram[address & 0x1fff] = (byte) data;
        if (cartridge != null && a >= 0xFFFC) {
            cartridge.writeMapperRegister(a, data);
        }
    }

    @Override
    public int read16(int address) {
        // Little-endian; read masks the address, so a word at FFFF takes its high byte from 0000.
        return read(address) | (read(address + 1) << 8);
    }

    @Override
    public void write16(int address, int value) {
        write(address, value);
        write(address + 1, value >>> 8);
    }

    @Override
    public int input(int port) {
        int p = port & 0xff;
        // Counted before dispatch, so Game Gear port reads also feed
        // shouldGameGearStartTriggerPauseNmi.
        inputPortCounts[p]++;
        if (machine == SmsMachine.GAME_GEAR && p == 0x00) {
            return joypad1.gameGearStartBits();
        }
        if (machine == SmsMachine.GAME_GEAR && gameGearIoPorts.handlesInput(p)) {
            return gameGearIoPorts.input(p);
        }
        // 80–BF: even ports are data, odd are status, e.g. BE reads data and BF reads status.
        if (isVdpDataPort(p)) {
            return vdp.readData();
        }
        if (isVdpControlPort(p)) {
            return vdp.readStatus();
        }
        // 40–7F: even ports return the V counter, odd ones the H counter.
        if (isCounterPort(p) && (port & 0x01) == 0) {
            return vdp.readVCounter();
        }
        if (isCounterPort(p)) {
            return vdp.readHCounter();
        }
        return switch (p) {
            case 0xDC, 0xC0 -> {
                // The paddle replaces player one's joypad bits; a phaser replaces everything,
                // clearing bit 4 while the trigger or its pulse is active. Player two's high bits
                // are then ANDed in.
                int bits = (paddleConnected ? paddleBits() : joypad1.portDcBitsForPlayerOne());
                if (hasLightPhaser()) {
                    bits = phaserTrigger || phaserPulse ? 0xff & ~0x10 : 0xff;
                }
                bits &= joypad2.portDcHighBitsForPlayerTwo();
                yield bits;
            }
            case 0xDD, 0xC1 -> {
                int bits = joypad2.portDdBitsForPlayerTwo();
                // Bit 6 is cleared when the VDP reports light at the aim point.
                if (hasLightPhaser() && vdp.senseLightPhaser(phaserX, phaserY, phaserHOffset)) {
                    bits &= ~0x40;
                }
                yield bits;
            }
            default -> 0xff;
        };
    }

    @Override
    public void output(int port, int value) {
        int p = port & 0xff;
        int data = value & 0xff;
        outputPortCounts[p]++;
        // Logged before dispatch so every write shows in debugSummary.
        lastOutputPortValue[p] = data;
        if (isVdpDataPort(p)) {
            vdp.writeData(data);
            return;
        }
        if (isVdpControlPort(p)) {
            vdp.writeControl(data);
            return;
        }
        // Checked before the Game Gear ports, so they can never take 3F.
        if (p == 0x3F) {
            vdp.latchHCounter();
            return;
        }
        // Game Gear ports are tested before the PSG range, so they take precedence over any
        // overlap with 40–7F.
        if (machine == SmsMachine.GAME_GEAR && gameGearIoPorts.handlesOutput(p)) {
            gameGearIoPorts.output(p, data);
            return;
        }
        if (isCounterPort(p)) {
            psg.write(data);
            return;
        }
        // FC latches a console control byte; FD appends a character.
        if (p == 0xFC) {
            debugConsoleControl = data;
            return;
        }
        if (p == 0xFD) {
            appendDebugConsole(data);
        }
    }

    @Override
    public void clock(int cycles) {
        if (paddleConnected) {
            // Keeps the timer within 0–199 so the nibble phase repeats every 200 cycles.
            paddleClock = (paddleClock + cycles) % 200;
        }
        vdp.clock(cycles);
        psg.clock(cycles);
    }

    public boolean hasLightPhaser() {
        return phaserHOffset >= 0 && machine == SmsMachine.MASTER_SYSTEM;
    }

    /**
     * Aim is clamped to 0–255 and 0–191 and kept when the trigger is released; the pulse is set
     * only on a press after a release.
     */
    public void pointLightPhaser(int x, int y, boolean trigger) {
        if (!hasLightPhaser()) return;
        if (trigger) {
            phaserX = Math.max(0, Math.min(255, x));
            phaserY = Math.max(0, Math.min(191, y));
            if (!phaserTrigger) {
                phaserPulse = true;
            }
        }
        phaserTrigger = trigger;
    }

    public void finishInputFrame() {
        phaserPulse = false;
    }

    public void clearPhaser() {
        phaserX = -1;
        phaserY = 0;
        phaserTrigger = false;
        phaserPulse = false;
    }

    // The paddle alternates between its low and high position nibble; bit 5 marks the high half.
    private int paddleBits() {
        // Example at position 0x80 with no button held: clock 50 gives 0x00|0x10|0xc0 = 0xD0,
        // clock 150 gives 0x28|0x10|0xc0 = 0xF8. Bit 4 is set only while both buttons are up.
        int value = paddleClock < 100 ? paddlePosition & 0x0f : (paddlePosition >>> 4) | 0x20;
        int buttons = !joypad1.isPressed(SmsButton.BUTTON_1) && !joypad1.isPressed(SmsButton.BUTTON_2) ? 0x10 : 0;
        return value | buttons | 0xc0;
    }

    public void advancePaddleFrame() {
        if (!paddleConnected) return;
        // RIGHT minus LEFT gives +1, -1 or 0; at 8 steps per frame the centre reaches 0 in 16
        // frames.
        int direction = (joypad1.isPressed(SmsButton.RIGHT) ? 1 : 0) - (joypad1.isPressed(SmsButton.LEFT) ? 1 : 0);
        paddlePosition = Math.max(0, Math.min(255, paddlePosition + direction * 8));
    }

    @Override
    public boolean isInterruptPending() {
        return vdp.isInterruptPending();
    }

    @Override
    public void acknowledgeInterrupt() {
        vdp.acknowledgeInterruptLine();
    }

    public byte[] saveRamState() {
        // Work RAM only; expansion RAM and peripherals are excluded.
        return ram.clone();
    }

    public void loadRamState(byte[] data) {
        // Zeroed first, so shorter data leaves the tail zero; longer data is truncated.
        java.util.Arrays.fill(ram, (byte) 0);
        if (data != null) {
            System.arraycopy(data, 0, ram, 0, Math.min(data.length, ram.length));
        }
    }

    /**
     * Layout: RAM length and bytes, expansion length and bytes, Game Gear ports, then 2 paddle
     * bytes or 5 phaser bytes; phaserX is a short because it may be -1.
     */
    public byte[] saveState() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            out.writeInt(ram.length);
            out.write(ram);
            out.writeInt(expansionRam.length);
            out.write(expansionRam);
            gameGearIoPorts.saveState(out);
            if (paddleConnected) {
                out.writeByte(paddlePosition);
                out.writeByte(paddleClock);
            } else if (hasLightPhaser()) {
                out.writeShort(phaserX);
                out.writeByte(phaserY);
                out.writeBoolean(phaserTrigger);
                out.writeBoolean(phaserPulse);
            }
            return byteOut.toByteArray();
        } catch (IOException e) {
            // A ByteArrayOutputStream-backed stream does not fail in practice; the checked
            // exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public void loadState(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int length = in.readInt();
            byte[] loadedRam = new byte[length];
            in.readFully(loadedRam);
            loadRamState(loadedRam);
            java.util.Arrays.fill(expansionRam, (byte) 0);
            // available() makes each trailing section optional: a state ending after work RAM
            // still loads, with expansion RAM zeroed and Game Gear ports reset.
            if (in.available() > 0) {
                int expansionLength = in.readInt();
                byte[] loadedExpansionRam = new byte[expansionLength];
                in.readFully(loadedExpansionRam);
                System.arraycopy(loadedExpansionRam, 0, expansionRam, 0, Math.min(expansionRam.length, expansionLength));
            }
            if (in.available() > 0) {
                gameGearIoPorts.loadState(in);
            } else {
                gameGearIoPorts.reset();
            }
            clearPhaser();
            // The phaser block is 5 bytes: short X, byte Y, two booleans.
            if (hasLightPhaser() && in.available() >= 5) {
                phaserX = in.readShort();
                phaserY = in.readUnsignedByte();
                phaserTrigger = in.readBoolean();
                phaserPulse = in.readBoolean();
            } else if (paddleConnected) {
                // Missing paddle bytes fall back to centre 0x80 and clock 0; the clock is reduced
                // modulo 200.
                paddlePosition = in.available() >= 2 ? in.readUnsignedByte() : 0x80;
                paddleClock = in.available() > 0 ? in.readUnsignedByte() % 200 : 0;
            }
        } catch (IOException e) {
            // Truncated data makes readFully throw, which surfaces here as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Estado RAM SMS incompatible", e);
        }
    }

    public String debugSummary() {
        return vdp.debugSummary()
                + " ioOut=" + summarizePorts(outputPortCounts, lastOutputPortValue)
                + " ioIn=" + summarizePorts(inputPortCounts, null)
                + " machine=" + machine
                + " expansionNz=" + countNonZero(expansionRam)
                + " sdscControl=" + String.format("%02X", debugConsoleControl & 0xff)
                + " sdscChars=" + debugConsoleCharCount
                + " sdscText=\"" + debugConsoleText() + "\"";
    }

    public long debugConsoleCharCount() {
        return debugConsoleCharCount;
    }

    public boolean shouldGameGearStartTriggerPauseNmi() {
        // On Game Gear, a game that never reads port 00 but has polled the controller ports at
        // least 32 times gets Start treated as a pause NMI.
        if (machine != SmsMachine.GAME_GEAR || inputPortCounts[0x00] != 0) {
            return false;
        }
        int smsPortReads = inputPortCounts[0xDC] + inputPortCounts[0xDD]
                + inputPortCounts[0xC0] + inputPortCounts[0xC1];
        return smsPortReads >= 32;
    }

    public boolean isDisplayEnabled() {
        return vdp.isDisplayEnabled();
    }

    public long vramWriteCount() {
        return vdp.vramWriteCount();
    }

    public long cramWriteCount() {
        return vdp.cramWriteCount();
    }

    public long nonZeroCramWriteCount() {
        return vdp.nonZeroCramWriteCount();
    }

    private void appendDebugConsole(int value) {
        debugConsoleCharCount++;
        // The total keeps counting after the buffer stops at 512 characters.
        if (debugConsole.length() >= 512) {
            return;
        }
        int c = value & 0xff;
        // CR is dropped, newline and printable ASCII are kept, and anything else becomes '.'.
        if (c == '\r') {
            return;
        }
        if (c == '\n' || (c >= 0x20 && c <= 0x7e)) {
            debugConsole.append((char) c);
        } else {
            debugConsole.append('.');
        }
    }

    private String debugConsoleText() {
        // Backslashes are escaped before quotes so the added backslashes are not doubled; the text
        // sits inside quotes in debugSummary.
        return debugConsole.toString().replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private boolean usesExpansionRam() {
        return machine == SmsMachine.SC_3000;
    }

    private static int countNonZero(byte[] data) {
        int count = 0;
        for (byte value : data) {
            if (value != 0) {
                count++;
            }
        }
        return count;
    }

    private static String summarizePorts(int[] counts, int[] lastValues) {
        StringBuilder sb = new StringBuilder();
        int emitted = 0;
        for (int port = 0; port < counts.length; port++) {
            if (counts[port] == 0) {
                continue;
            }
            // Puts a comma before every entry except the first.
            if (emitted++ > 0) {
                sb.append(',');
            }
            sb.append(String.format("%02X:%d", port, counts[port]));
            if (lastValues != null) {
                sb.append(String.format("/%02X", lastValues[port] & 0xff));
            }
            // After the sixteenth listed port, ",..." is appended and the scan stops.
            if (emitted == 16) {
                sb.append(",...");
                break;
            }
        }
        // "-" marks a table with no accesses.
        return emitted == 0 ? "-" : sb.toString();
    }

    private static boolean isVdpControlPort(int port) {
        // 80–BF with odd low bit, e.g. BF or 81.
        return (port & 0xC0) == 0x80 && (port & 0x01) != 0;
    }

    private static boolean isVdpDataPort(int port) {
        return (port & 0xC0) == 0x80 && (port & 0x01) == 0;
    }

    private static boolean isCounterPort(int port) {
        return (port & 0xC0) == 0x40;
    }
}
