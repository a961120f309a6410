/*
 * Checks the Neo Geo Pocket Color emulator end to end on a cartridge image that rom() builds,
 * whose program draws, sounds, programs flash and reads the pad. The tests inspect the frame
 * buffer, the drained audio, save states and the battery data from saveRam. emit appends raw bytes
 * for rom(), and peak measures the loudest drained sample. Each test makes its own emulator and
 * calls loadRom before running frames or touching memory.
 */
package core.neogeopocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.neogeopocket.ngpc.NeoGeoPocketColor;
import core.neogeopocket.shared.input.NgpButton;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NeoGeoPocketColorTest {
    /**
     * Pixels are ARGB ints: RED where character 1's colour 3 shows, WHITE where the checked pixel
     * lies outside the character.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int RED = 0xFFFF0000;

    @Test
    public void romDrawsPlaysReadsPadKeepsFlashSaveAndRestoresState() {
        byte[] rom = rom();
        NeoGeoPocketColor ngpc = new NeoGeoPocketColor();
        ngpc.loadRom(rom);
        ngpc.setAudioEnabled(true);
        // Several frames give the program time to finish its setup writes before anything is
        // checked.
        for (int i = 0; i < 3; i++) ngpc.runFrame();

        int[] frame = ngpc.getFrameBuffer();
        // Rows are 160 pixels wide. The 8 by 8 character at cell (0,0) ends at index 7 * 160 + 7,
        // and 8 * 160 + 8 is the first pixel past its corner.
        assertEquals(RED, frame[0]);
        assertEquals(RED, frame[7 * 160 + 7]);
        assertEquals(WHITE, frame[8 * 160 + 8]);
        assertTrue(ngpc.hasVideoRenderActivity());
        assertTrue(peak(ngpc.drainAudioPcm16()) > 500);
        // Captured before A is pressed, so loading it later must bring back the unscrolled frame.
        byte[] state = ngpc.saveState();

        // A is bit 4 of the pad byte, which the program copies into plane 1's horizontal scroll.
        ngpc.setButtonPressed(NgpButton.A, true);
        ngpc.runFrame();
        // A sets bit 4, a scroll of 16 pixels, which is more than the character's 8, so pixel 0 no
        // longer shows it.
        assertEquals(WHITE, ngpc.getFrameBuffer()[0]);

        ngpc.loadState(state);
        // Without the release, the held A would be copied into the scroll again on the next frame.
        ngpc.releaseAllButtons();
        ngpc.runFrame();
        assertEquals(RED, ngpc.getFrameBuffer()[0]);

        byte[] battery = ngpc.saveRam();
        assertTrue(battery.length > 0);
        NeoGeoPocketColor reopened = new NeoGeoPocketColor();
        reopened.loadRom(rom);
        reopened.loadRam(battery);
        // The ROM programmed 0x5A here, and the value survives saveRam and loadRam into a new
        // emulator.
        assertEquals(0x5A, reopened.read8(0x202000));
        assertArrayEquals(battery, reopened.saveRam());
    }

    @Test
    public void flashProgramWritesTheDataByteF0() {
        NeoGeoPocketColor ngpc = new NeoGeoPocketColor();
        ngpc.loadRom(rom());
        // Unlock cycle, then program command 0xA0. Because 0xF0 is also the flash reset command,
        // after 0xA0 it must be stored as data and not obeyed.
        ngpc.write8(0x205555, 0xAA);
        ngpc.write8(0x202AAA, 0x55);
        ngpc.write8(0x205555, 0xA0);
        ngpc.write8(0x203000, 0xF0);
        assertEquals(0xF0, ngpc.read8(0x203000));
    }

    @Test
    public void loadStateReturnsFlashProgrammedAfterTheSaveToTheRom() {
        NeoGeoPocketColor ngpc = new NeoGeoPocketColor();
        ngpc.loadRom(rom());
        byte[] state = ngpc.saveState();
        ngpc.write8(0x205555, 0xAA);
        ngpc.write8(0x202AAA, 0x55);
        ngpc.write8(0x205555, 0xA0);
        ngpc.write8(0x203000, 0x12);
        ngpc.loadState(state);
        // rom() fills unused space with 0xFF, so 0x203000 reads 0xFF in the state saved before the
        // program write.
        assertEquals(0xFF, ngpc.read8(0x203000));
    }

    /**
     * Loads a Z80 program that starts PSG tone 0, draws character 1 (all colour 3) at map cell
     * (0,0) of scroll plane 1 in red, programs 0x5A into flash at 0x202000, then copies the pad
     * byte into plane 1's horizontal scroll forever.
     */
    private static byte[] rom() {
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        emit(code, 0x08, 0xB9, 0xAA); // stop the sound CPU
        // The sound CPU's code is stored while that CPU is held stopped, and it is released only
        // once every byte is in place.
        int[] z80 = {0x3E, 0x8E, 0x32, 0x01, 0x40, 0x3E, 0x0F, 0x32, 0x01, 0x40,
                0x3E, 0x90, 0x32, 0x01, 0x40, 0x32, 0x00, 0x40, 0x18, 0xFE};
        for (int i = 0; i < z80.length; i++) {
            emit(code, 0xF1, i, 0x70, 0x00, z80[i]); // LD.B (0x7000+i),#
        }
        emit(code, 0x08, 0xB9, 0x55); // release the sound CPU
        // At two bytes a row and 16 bytes a character, character 1 starts at 0xA010. Each row is
        // 0xFFFF, so all eight pixels use colour 3.
        for (int row = 0; row < 8; row++) {
            emit(code, 0xF1, 0x10 + row * 2, 0xA0, 0x02, 0xFF, 0xFF); // LD.W (0xA010+2r),0xFFFF
        }
        emit(code, 0xF1, 0x00, 0x90, 0x02, 0x01, 0x00); // map (0,0) = character 1, palette 0
        emit(code, 0xF1, 0x86, 0x82, 0x02, 0x0F, 0x00); // plane 1 palette 0 colour 3 = red
        emit(code, 0xF2, 0x55, 0x55, 0x20, 0x00, 0xAA); // flash unlock, program 0x5A at 0x202000
        emit(code, 0xF2, 0xAA, 0x2A, 0x20, 0x00, 0x55);
        emit(code, 0xF2, 0x55, 0x55, 0x20, 0x00, 0xA0);
        emit(code, 0xF2, 0x00, 0x20, 0x20, 0x00, 0x5A);
        // The code is copied to offset 0x40 of a ROM seen from 0x200000, so an emitted byte's
        // address is 0x200040 plus its offset in the stream.
        int loop = 0x200040 + code.size();
        emit(code, 0xC1, 0x82, 0x6F, 0x21);             // LD A,(0x6F82)
        emit(code, 0xF1, 0x32, 0x80, 0x41);             // LD (0x8032),A
        emit(code, 0x1B, loop & 0xFF, (loop >> 8) & 0xFF, loop >> 16); // JP loop

        // Unwritten bytes, including the flash at 0x202000 and 0x203000, start at 0xFF.
        byte[] rom = new byte[0x8000];
        java.util.Arrays.fill(rom, (byte) 0xFF);
        byte[] licence = "COPYRIGHT BY SNK CORPORATION".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(licence, 0, rom, 0, licence.length);
        // Start address 0x00200040, low byte first, which is where the copied code begins.
        rom[0x1C] = 0x40;
        rom[0x1D] = 0x00;
        rom[0x1E] = 0x20;
        rom[0x1F] = 0x00;
        rom[0x20] = 0x01;
        rom[0x21] = 0x00;
        rom[0x22] = 0x00;
        rom[0x23] = 0x10;
        byte[] title = "NELKANO TEST".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(title, 0, rom, 0x24, title.length);
        byte[] program = code.toByteArray();
        System.arraycopy(program, 0, rom, 0x40, program.length);
        return rom;
    }

    private static void emit(ByteArrayOutputStream out, int... bytes) {
        for (int value : bytes) {
            out.write(value);
        }
    }

    /**
     * Reads little-endian signed 16-bit samples and returns the largest magnitude, ignoring an odd
     * trailing byte. For bytes 0x18, 0xFC the sample is -1000, giving 1000.
     */
    private static int peak(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        }
        return peak;
    }
}
