/*
 * Builds a minimal cartridge around a hand-assembled program and runs it on the DMG and CGB models
 * through one shared scenario: frame output, audio, joypad, save state and battery persistence
 * across a reopen. Each test itself checks only the colour its model shows before A is pressed;
 * everything else is asserted inside play.
 */
package core.gameboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import core.gameboy.gbc.GameBoyColor;
import core.gameboy.shared.BaseGameBoy;
import core.gameboy.shared.joypad.Button;
import core.gameboy.shared.save.SaveStore;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.Test;

public class GameBoyTest {
    /**
     * One frame's worth of cycles, so multiples of it run whole frames.
     */
    private static final int FRAME_CYCLES = 70_224;

    /**
     * Counts boots in battery RAM at 0xA000, paints colour 0 black (DMG) or red (CGB), starts
     * square channel 1, then repaints colour 0 white or green while A is held.
     */
    private static final int[] PROGRAM = {
            0x3E, 0x0A, 0xEA, 0x00, 0x00, 0x21, 0x00, 0xA0, 0x34,
            0x3E, 0xFF, 0xE0, 0x47, 0x3E, 0x80, 0xE0, 0x68, 0x3E, 0x1F, 0xE0, 0x69, 0xAF, 0xE0, 0x69,
            0x3E, 0x80, 0xE0, 0x26, 0x3E, 0x77, 0xE0, 0x24, 0x3E, 0x11, 0xE0, 0x25,
            0x3E, 0x80, 0xE0, 0x11, 0x3E, 0xF0, 0xE0, 0x12, 0xAF, 0xE0, 0x13, 0x3E, 0x87, 0xE0, 0x14,
            0x3E, 0x91, 0xE0, 0x40,
            // 0x187: select the button row and wait for A.
            0x3E, 0x10, 0xE0, 0x00, 0xF0, 0x00, 0xCB, 0x47, 0x20, 0xF6,
            0xAF, 0xE0, 0x47, 0x3E, 0x80, 0xE0, 0x68, 0x3E, 0xE0, 0xE0, 0x69, 0x3E, 0x03, 0xE0, 0x69,
            0x18, 0xE5};

    @Test
    public void gameBoyRomDrawsPlaysReadsPadKeepsBatteryAndRestoresState() throws Exception {
        int black = play(GameBoy::new, false);
        // On DMG colour 0 is painted black, so the low byte (blue) must be dark.
        assertTrue((black & 0xFF) < 0x40);
    }

    @Test
    public void gameBoyColorRomUsesItsColourPalette() throws Exception {
        int red = play(GameBoyColor::new, true);
        // Red must be more than twice green for the CGB red palette entry.
        assertTrue(((red >> 16) & 0xFF) > 2 * ((red >> 8) & 0xFF));
    }

    /** Runs the whole job on one model and returns the colour shown before A is pressed. */
    private static int play(Supplier<BaseGameBoy> model, boolean cgb) throws Exception {
        byte[] rom = rom(cgb);
        Map<String, byte[]> saves = new HashMap<>();
        // In-memory store shared by both machine instances; save clones the data so later writes
        // to battery RAM cannot change the stored copy.
        SaveStore store = new SaveStore() {
            @Override public byte[] load(String gameId) { return saves.get(gameId); }
            @Override public void save(String gameId, byte[] data) { saves.put(gameId, data.clone()); }
        };
        BaseGameBoy gb = model.get();
        gb.setSaveStore(store);
        gb.loadRom(rom, "game");
        gb.setAudioEnabled(true);
        gb.runCycles(FRAME_CYCLES * 3);
        // Pixel (80,72), the middle of the 160-pixel-wide screen.
        int first = gb.getFrameBuffer()[72 * 160 + 80];
        int boots = gb.read8(0xA000);
        // Channel 1 was started, so some sample must exceed 500 in magnitude.
        assertTrue(peak(gb.drainAudioPcm16()) > 500);
        byte[] state = gb.saveState();

        gb.pressButton(Button.A);
        gb.runCycles(FRAME_CYCLES * 2);
        assertNotEquals(first, gb.getFrameBuffer()[72 * 160 + 80]);

        gb.loadState(state);
        // The restored state predates the press, so A is released to keep the program waiting and
        // show the first colour again.
        gb.releaseButton(Button.A);
        gb.runCycles(FRAME_CYCLES);
        assertEquals(first, gb.getFrameBuffer()[72 * 160 + 80]);

        // The reopen check depends on saveRam putting battery RAM into the shared store under the
        // "game" id.
        gb.saveRam();
        BaseGameBoy reopened = model.get();
        reopened.setSaveStore(store);
        reopened.loadRom(rom, "game");
        reopened.runCycles(FRAME_CYCLES);
        // The program increments the byte at 0xA000 once per boot; the mask follows byte
        // wrap-around, so a count of 255 reopens as 0.
        assertEquals((boots + 1) & 0xFF, reopened.read8(0xA000));
        return first;
    }

    /** 32 KB MBC1 image with 8 KB battery RAM; the CGB flag selects colour mode. */
    private static byte[] rom(boolean cgb) {
        byte[] rom = new byte[0x8000];
        // The entry point at 0x100 transfers to 0x150, where PROGRAM is copied below.
        rom[0x100] = 0x00;
        rom[0x101] = (byte) 0xC3;
        rom[0x102] = 0x50;
        rom[0x103] = 0x01;
        rom[0x143] = (byte) (cgb ? 0x80 : 0x00);
        rom[0x147] = 0x03;
        rom[0x149] = 0x02;
        int checksum = 0;
        // Header checksum over 0x134 to 0x14C: start at 0 and subtract each byte plus 1; for DMG
        // the only non-zero bytes are 0x03 and 0x02, giving -5 - 25 = -30, stored as 0xE2.
        for (int i = 0x134; i <= 0x14C; i++) {
            checksum = checksum - (rom[i] & 0xFF) - 1;
        }
        rom[0x14D] = (byte) checksum;
        for (int i = 0; i < PROGRAM.length; i++) {
            rom[0x150 + i] = (byte) PROGRAM[i];
        }
        return rom;
    }

    private static int peak(byte[] pcm) {
        int peak = 0;
        // Reads little-endian signed 16-bit samples and keeps the largest magnitude; a trailing
        // odd byte is skipped, and bytes 0x00, 0x80 (-32768) give 32768 because abs works on an
        // int.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        }
        return peak;
    }
}
