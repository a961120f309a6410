/*
 * Runs one hand-assembled Z80 cartridge on the Master System and Game Gear cores, with the two
 * colours passed in because each console encodes its palette differently. The Master System test
 * follows display, tone, pad, save state and cartridge RAM across a reopen; the Game Gear test
 * checks its narrower screen, palette, tone and pad.
 */
package core.mastersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import core.mastersystem.input.SmsButton;

import org.junit.Test;

public class MasterSystemTest {
    @Test
    public void masterSystemRomDrawsPlaysReadsPadKeepsBatteryAndRestoresState() {
        // Mode 4 colour bytes --BBGGRR: red 0x03, green 0x0C.
        byte[] rom = rom(0x03, 0x0C);
        MasterSystem sms = new MasterSystem();
        sms.loadRom(rom);
        sms.setAudioEnabled(true);
        runFrames(sms::runFrame, 3);

        // Centre pixel (128,96) of the 256-wide frame.
        int red = sms.getFrameBuffer()[96 * 256 + 128];
        assertEquals(0xFFFF0000, red);
        assertTrue(peak(sms.drainAudioPcm16()) > 1000);
        byte[] state = sms.saveState();

        sms.setButtonPressed(1, SmsButton.BUTTON_1, true);
        runFrames(sms::runFrame, 2);
        int green = sms.getFrameBuffer()[96 * 256 + 128];
        assertNotEquals(red, green);
        assertTrue(((green >> 8) & 0xFF) > 0xC0);

        // The frame buffer is compared without running a frame, so restoring state must bring back
        // the shown picture itself.
        sms.loadState(state);
        sms.setButtonPressed(1, SmsButton.BUTTON_1, false);
        assertEquals(red, sms.getFrameBuffer()[96 * 256 + 128]);

        byte[] battery = sms.saveRam();
        // One boot so far, counted by the program's increment of the first cartridge RAM byte.
        assertEquals(1, battery[0]);
        MasterSystem reopened = new MasterSystem();
        reopened.loadRom(rom);
        reopened.loadRam(battery);
        runFrames(reopened::runFrame, 1);
        // Loading the saved RAM before the first frame lets the second boot count on to 2.
        assertEquals(2, reopened.saveRam()[0]);
    }

    @Test
    public void gameGearRomDrawsInItsOwnPaletteAndReadsPad() {
        // Game Gear colour words ----BBBBGGGGRRRR, low byte first: red 0x0F, green 0xF0.
        GameGear gg = new GameGear();
        gg.loadRom(rom(0x0F, 0xF0));
        gg.setAudioEnabled(true);
        runFrames(gg::runFrame, 3);
        assertEquals(160, gg.getScreenWidth());
        int[] frame = gg.getFrameBuffer();
        // Centre of the 160-pixel-wide Game Gear frame.
        assertEquals(0xFFFF0000, frame[72 * 160 + 80]);
        assertTrue(peak(gg.drainAudioPcm16()) > 1000);

        gg.setButtonPressed(SmsButton.BUTTON_1, true);
        runFrames(gg::runFrame, 2);
        assertEquals(0xFF00FF00, gg.getFrameBuffer()[72 * 160 + 80]);
    }

    /**
     * Counts boots in cartridge RAM, turns the display on in mode 4, sets colour 0, starts PSG
     * tone 0 at about 440 Hz, then sets the second colour while button 1 is held.
     */
    private static byte[] rom(int firstColour, int secondColour) {
        // Placed from address 0, where execution begins; the CALL target 0x3B is the colour
        // routine at the end, which takes its colour in C.
        int[] code = {
                0xF3, 0x31, 0xF0, 0xDF,             // DI; LD SP,0xDFF0
                0x3E, 0x08, 0x32, 0xFC, 0xFF,       // map cartridge RAM at 0x8000
                0x21, 0x00, 0x80, 0x34,             // INC (0x8000)
                0x3E, 0x04, 0xD3, 0xBF, 0x3E, 0x80, 0xD3, 0xBF, // VDP reg 0 = mode 4
                0x3E, 0x40, 0xD3, 0xBF, 0x3E, 0x81, 0xD3, 0xBF, // VDP reg 1 = display on
                0x0E, firstColour, 0xCD, 0x3B, 0x00,            // set colour 0
                0x3E, 0x8E, 0xD3, 0x7F, 0x3E, 0x0F, 0xD3, 0x7F, // tone 0 period 0x0FE
                0x3E, 0x90, 0xD3, 0x7F,                         // volume 0 (loudest)
                0xDB, 0xDC, 0xCB, 0x67, 0x20, 0xFA,             // 0x2E: wait for button 1
                0x0E, secondColour, 0xCD, 0x3B, 0x00, 0x18, 0xF3,
                0xAF, 0xD3, 0xBF, 0x3E, 0xC0, 0xD3, 0xBF,       // 0x3B: CRAM address 0
                0x79, 0xD3, 0xBE, 0xAF, 0xD3, 0xBE, 0xC9};      // write C, 0; RET
        // A 32 KB image, zero-filled past the code.
        byte[] rom = new byte[0x8000];
        for (int i = 0; i < code.length; i++) {
            rom[i] = (byte) code[i];
        }
        return rom;
    }

    /**
     * runFrame returns an int, so an IntSupplier adapts it and the value is discarded.
     */
    private static void runFrames(java.util.function.IntSupplier frame, int count) {
        for (int i = 0; i < count; i++) {
            frame.getAsInt();
        }
    }

    /**
     * Same scan as in the other core tests: the largest absolute little-endian signed 16-bit
     * sample.
     */
    private static int peak(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        }
        return peak;
    }
}
