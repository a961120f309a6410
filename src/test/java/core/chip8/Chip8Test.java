/*
 * Runs tiny hand-assembled ROMs through Chip8 frame by frame and checks the display, timers and
 * saved state: one test covers drawing, the sound timer, a blocking key wait and a save/load round
 * trip, the other the carry and borrow flags read back from saved memory.
 */
package core.chip8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Chip8Test {
    /**
     * Draws a 4x4 box at (5,10), sets the sound timer, waits for a key and then draws that key's
     * font digit at (40,10).
     */
    private static final byte[] ROM = bytes(
            0x60, 0x05, 0x61, 0x0A, 0xA2, 0x16, 0xD0, 0x14, // V0=5 V1=10 I=box DRW V0,V1,4
            0x62, 0x20, 0xF2, 0x18,                         // V2=0x20 ST=V2
            0xF3, 0x0A,                                     // V3 = wait for key
            0xF3, 0x29, 0x60, 0x28, 0xD0, 0x15,             // I=font(V3) V0=40 DRW V0,V1,5
            0x12, 0x14,                                     // loop
            0xF0, 0x90, 0x90, 0xF0);                        // box sprite

    @Test
    public void programDrawsBeepsWaitsForKeyAndRestoresState() {
        Chip8 chip8 = new Chip8();
        chip8.loadRom(ROM);
        frame(chip8);

        boolean[] display = chip8.getDisplay();
        // The display is 64 pixels wide, indexed y * 64 + x; the box rows 0xF0, 0x90, 0x90, 0xF0
        // set the corners (5,10) and (8,13) but leave the inside pixel (6,11) clear.
        assertTrue(display[10 * 64 + 5]);
        assertTrue(display[13 * 64 + 8]);
        assertFalse(display[11 * 64 + 6]);
        // One frame makes one timer update, so the value set to 0x20 has dropped by one.
        assertEquals(0x20 - 1, chip8.getSoundTimer());
        byte[] waiting = chip8.saveState();
        // Pins the state size, so any change to the state layout must update this number.
        assertEquals(6340, waiting.length);

        frame(chip8);
        // The program is still blocked on the key wait, so nothing is drawn at x = 40.
        assertFalse(chip8.getDisplay()[10 * 64 + 40]);

        // Key 7's font digit has a full top row.
        chip8.pressKey(7);
        frame(chip8);
        boolean[] drawn = chip8.getDisplay();
        for (int x = 40; x < 44; x++) {
            assertTrue(drawn[10 * 64 + x]);
        }

        // Restoring the pre-key snapshot must undo the drawn digit and the timer, and a fresh save
        // must reproduce the same bytes.
        chip8.loadState(waiting);
        assertFalse(chip8.getDisplay()[10 * 64 + 40]);
        assertEquals(0x20 - 1, chip8.getSoundTimer());
        assertArrayEquals(waiting, chip8.saveState());
    }

    @Test
    public void arithmeticSetsCarryAndBorrowInVf() {
        Chip8 chip8 = new Chip8();
        // V0=0xF0 V1=0x20 V0+=V1 (carry) V2=VF; V3=0x10 V3-=V1 (borrow) V4=VF; store V0..V4 at 0x300.
        chip8.loadRom(bytes(0x60, 0xF0, 0x61, 0x20, 0x80, 0x14, 0x82, 0xF0,
                0x63, 0x10, 0x83, 0x15, 0x84, 0xF0, 0xA3, 0x00, 0xF4, 0x55, 0x12, 0x12));
        frame(chip8);
        byte[] state = chip8.saveState();
        // Memory is taken to start 12 bytes into the state; 0xF0 + 0x20 = 0x110 leaves 0x10 with
        // VF = 1, and 0x10 - 0x20 wraps to 0xF0 with VF = 0 for the borrow.
        int memory = 8 + 4;
        assertEquals(0x10, state[memory + 0x300] & 0xFF);
        assertEquals(1, state[memory + 0x302]);
        assertEquals(0xF0, state[memory + 0x303] & 0xFF);
        assertEquals(0, state[memory + 0x304]);
    }

    private static void frame(Chip8 chip8) {
        // Twelve cycles and one timer tick per frame, enough for either program to reach its key
        // wait or final loop in its first frame.
        for (int i = 0; i < 12; i++) {
            chip8.cycle();
        }
        chip8.updateTimers();
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
