/*
 * Runs NES cartridge and Famicom Disk System emulation on a small 6502 program, and drives the APU
 * and several mappers directly. inesImage and fdsImage wrap the same PROGRAM as a cartridge or as
 * a disk side. runFrames advances the machine by instruction steps totalling a frame's CPU cycles,
 * and peak measures the drained audio. The whole-machine tests check picture, sound, pad, save
 * state and battery or disk save data. The other tests build an Apu or a mapper alone and write
 * its registers.
 */
package core.nes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import core.nes.apu.Apu;
import core.nes.cartridge.CartridgeLoader;
import core.nes.cartridge.Mirroring;
import core.nes.input.JoypadButton;
import core.nes.mapper.Mapper255;
import core.nes.mapper.Mmc1Mapper;
import core.nes.mapper.Mmc3Mapper;
import core.nes.mapper.Namco163Mapper;

import org.junit.Test;

public class NesTest {
    /**
     * CPU cycles counted as one frame, both by runFrames and by the APU tests' clock calls.
     */
    private static final int FRAME_CYCLES = 29_781;

    /**
     * Counts boots in battery RAM at $6000, sets the backdrop to colour $16, starts pulse 1 at
     * about 440 Hz, then polls the pad and turns the backdrop to $2A while A is held.
     */
    private static final int[] PROGRAM = {
            0x78, 0xD8, 0xA2, 0x40, 0x8E, 0x17, 0x40, 0xEE, 0x00, 0x60,
            0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, 0xA9, 0x16, 0x8D, 0x07, 0x20,
            0xA9, 0x01, 0x8D, 0x15, 0x40, 0xA9, 0xBF, 0x8D, 0x00, 0x40, 0xA9, 0x08, 0x8D, 0x01, 0x40,
            0xA9, 0xFD, 0x8D, 0x02, 0x40, 0xA9, 0x00, 0x8D, 0x03, 0x40,
            // $C032: strobe the pad and read A.
            0xA9, 0x01, 0x8D, 0x16, 0x40, 0xA9, 0x00, 0x8D, 0x16, 0x40, 0xAD, 0x16, 0x40, 0x29, 0x01,
            0xF0, 0xEF,
            0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, 0xA9, 0x2A, 0x8D, 0x07, 0x20,
            0x4C, 0x32, 0xC0};

    @Test
    public void romDrawsPlaysReadsPadKeepsBatteryAndRestoresState() {
        // Mapper 0 with the battery flag, so the boot counter at $6000 is part of saveRam.
        byte[] rom = inesImage(0, true);
        Nes nes = new Nes();
        nes.loadRom(rom);
        nes.setAudioEnabled(true);
        runFrames(nes, 3);

        // Centre pixel of the 256-wide frame. The check at (250, 5) below shows that the backdrop
        // reaches the edge.
        int backdrop = nes.getFrameBuffer()[120 * 256 + 128];
        // Colour $16 is a red: the red channel dominates, over the whole screen.
        assertTrue(((backdrop >> 16) & 0xFF) > 2 * ((backdrop >> 8) & 0xFF));
        assertEquals(backdrop, nes.getFrameBuffer()[5 * 256 + 250]);
        assertTrue(peak(nes.drainAudioPcm16()) > 1000);
        byte[] state = nes.saveState();

        nes.setButtonPressed(1, JoypadButton.A, true);
        // Two frames let the pad loop see A and let the new backdrop reach a rendered frame.
        runFrames(nes, 2);
        assertNotEquals(backdrop, nes.getFrameBuffer()[120 * 256 + 128]);

        nes.loadState(state);
        nes.setButtonPressed(1, JoypadButton.A, false);
        runFrames(nes, 1);
        assertEquals(backdrop, nes.getFrameBuffer()[120 * 256 + 128]);

        byte[] battery = nes.saveRam();
        // One boot has raised the counter at $6000 from 0 to 1. The reopened machine boots again
        // with the loaded value and reaches 2.
        assertEquals(1, battery[0]);
        Nes reopened = new Nes();
        reopened.loadRom(rom);
        reopened.loadRam(battery);
        runFrames(reopened, 1);
        assertEquals(2, reopened.peekCpuMemory(0x6000));
    }

    @Test
    public void famicomDiskBootsDrawsPlaysAndReloadsItsDiskSave() {
        byte[] disk = fdsImage();
        Nes nes = new Nes();
        nes.loadFdsHle(disk);
        nes.setAudioEnabled(true);
        runFrames(nes, 3);
        int backdrop = nes.getFrameBuffer()[120 * 256 + 128];
        assertTrue(((backdrop >> 16) & 0xFF) > 2 * ((backdrop >> 8) & 0xFF));
        assertTrue(peak(nes.drainAudioPcm16()) > 1000);
        nes.setButtonPressed(1, JoypadButton.A, true);
        runFrames(nes, 2);
        assertNotEquals(backdrop, nes.getFrameBuffer()[120 * 256 + 128]);

        byte[] diskSave = nes.saveRam();
        Nes reopened = new Nes();
        reopened.loadFdsHle(disk);
        reopened.loadRam(diskSave);
        // The reloaded disk save must give the same disk as the one played, and must save back
        // byte for byte.
        assertArrayEquals(nes.fdsDiskFingerprint(), reopened.fdsDiskFingerprint());
        assertArrayEquals(diskSave, reopened.saveRam());
    }

    @Test
    public void lengthCounterSilencesAfterItsCountUnlessHalted() {
        Apu apu = new Apu();
        apu.reset();
        // Loading while disabled is ignored.
        apu.writeRegister(0x4003, 0x00);
        assertEquals(0, apu.readStatus() & 0x01);

        apu.writeStatus(0x03);
        // Bit 5 of $4000 and $4004 is the length counter halt: clear in 0x1F, set in 0x3F.
        apu.writeRegister(0x4000, 0x1F); // pulse 1 counts down
        apu.writeRegister(0x4004, 0x3F); // pulse 2 halted
        apu.writeRegister(0x4003, 0x00); // length index 0 = 10 half frames
        apu.writeRegister(0x4007, 0x00);
        // Four frames give about 8 half-frame clocks, under the 10 loaded, so both channels still
        // play. After two more frames, about 12, pulse 1 has counted out and only bit 1 stays on.
        apu.clock(FRAME_CYCLES * 4);
        assertEquals(0x03, apu.readStatus() & 0x03);
        apu.clock(FRAME_CYCLES * 2);
        assertEquals(0x02, apu.readStatus() & 0x03);

        // Disabling the channels through $4015 clears their length counters at once.
        apu.writeStatus(0x00);
        assertEquals(0, apu.readStatus() & 0x03);
    }

    @Test
    public void dmcFetchesSampleBytesThroughTheMemoryReader() {
        Apu apu = new Apu();
        apu.reset();
        apu.setAudioEnabled(true);
        java.util.List<Integer> fetched = new java.util.ArrayList<>();
        apu.setDmcMemoryReader(address -> {
            fetched.add(address);
            return 0xFF;
        });
        // Rate index 15, the fastest, with no loop or IRQ. 65 bytes of 8 bits at 54 cycles a bit
        // take 28,080 cycles, which fits in one frame's clock.
        apu.writeRegister(0x4010, 0x0F);
        // The sample address is $C000 + 1 * 64 and the length is 4 * 16 + 1, which explains the
        // first fetch at $C040 and the 65 fetches.
        apu.writeRegister(0x4012, 0x01); // $C040
        apu.writeRegister(0x4013, 0x04); // 65 bytes
        apu.writeStatus(0x10);
        apu.clock(FRAME_CYCLES);
        assertEquals(65, fetched.size());
        assertEquals(0xC040, (int) fetched.get(0));
        // Without loop, the DMC active bit clears once the last byte has been played.
        assertEquals(0, apu.readStatus() & 0x10);
        assertTrue(peak(apu.drainAudioPcm16()) > 1000);
    }

    @Test
    public void mapper255IsTheMulticartMapper() {
        // inesImage splits mapper number 255 across header bytes 6 and 7, and it must still select
        // Mapper255.
        assertNotNull(new CartridgeLoader().load(inesImage(255, false)).mapperAs(Mapper255.class));
    }

    @Test
    public void mapper255RunsASixteenKilobyteImage() {
        Nes nes = new Nes();
        nes.loadRom(inesImage(255, false));
        runFrames(nes, 3);
        int backdrop = nes.getFrameBuffer()[120 * 256 + 128];
        assertTrue(((backdrop >> 16) & 0xFF) > 2 * ((backdrop >> 8) & 0xFF));
    }

    @Test
    public void mmc1EightKilobyteChrModeCountsTheBankInFourKilobyteUnits() {
        // Each byte holds its 8 KiB bank number, 0 to 3, so a read shows which bank is mapped.
        byte[] chr = new byte[0x8000];
        for (int i = 0; i < chr.length; i++) {
            chr[i] = (byte) (i / 0x2000);
        }
        Mmc1Mapper mapper = new Mmc1Mapper(new byte[0x4000], chr);
        // Serial write of 2 (4 KiB units) to CHR bank 0; 8 KiB mode ignores bit 0, so 8 KiB bank 1.
        for (int bit = 0; bit < 5; bit++) {
            // MMC1 takes the value one bit per write, low bit first. The fifth write to $A000
            // stores it in CHR bank 0.
            mapper.cpuWrite(0xA000, (2 >> bit) & 1);
            // Two CPU cycles pass between writes so that each is taken as its own write to the
            // serial register.
            mapper.onCpuCycle();
            mapper.onCpuCycle();
        }
        // Both ends of the $0000-$1FFF window read 1, so a whole 8 KiB bank 1 is mapped.
        assertEquals(1, mapper.ppuRead(0x0000));
        assertEquals(1, mapper.ppuRead(0x1FFF));
    }

    @Test
    public void namco163IrqCounterCountsCpuCyclesUpTo7FFF() {
        Namco163Mapper mapper = new Namco163Mapper(new byte[0x4000], new byte[0], Mirroring.VERTICAL);
        mapper.cpuWrite(0x5000, 0xFD);
        // The counter's low byte comes from $5000, and its enable bit and high 7 bits from $5800,
        // so 0xFD and 0x7F give 0x7FFD. One cycle makes 0x7FFE and the second makes 0x7FFF, where
        // the IRQ asserts.
        mapper.cpuWrite(0x5800, 0xFF); // enabled, counter 0x7FFD
        mapper.onCpuCycle();
        assertFalse(mapper.isIrqAsserted());
        mapper.onCpuCycle();
        assertTrue(mapper.isIrqAsserted());
    }

    @Test
    public void mmc3ResetKeepsPrgRamAndChrRam() {
        Mmc3Mapper mapper = new Mmc3Mapper(new byte[0x8000], new byte[0], Mirroring.VERTICAL);
        mapper.cpuWrite(0x6000, 0x42);
        mapper.ppuWrite(0x0000, 0x24);
        mapper.reset();
        assertEquals(0x42, mapper.cpuRead(0x6000));
        assertEquals(0x24, mapper.ppuRead(0x0000));
    }

    /** One disk side whose single boot file fills $D000-$DFFF with the program and vectors. */
    private static byte[] fdsImage() {
        // One side of 65,500 bytes whose blocks follow in order: 1 disk info with its magic, 2
        // file count, 3 file header, 4 file data.
        byte[] side = new byte[65_500];
        side[0] = 0x01;
        byte[] magic = "*NINTENDO-HVC*".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(magic, 0, side, 1, magic.length);
        side[56] = 0x02;
        side[57] = 1;
        int header = 58;
        side[header] = 0x03;
        byte[] name = "PROGRAM ".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, side, header + 3, name.length);
        // Load address and size are little endian. Only their high bytes are set, giving $D000 and
        // $1000.
        side[header + 12] = (byte) 0xD0; // load address $D000
        side[header + 14] = 0x10;        // size $1000
        int data = header + 17;
        side[data - 1] = 0x04;
        for (int i = 0; i < PROGRAM.length; i++) {
            side[data + i] = (byte) PROGRAM[i];
        }
        // PROGRAM ends with a jump into its pad loop at $C032. Loaded at $D000, that jump's high
        // byte must become $D0.
        side[data + PROGRAM.length - 1] = (byte) 0xD0; // JMP $D032
        // Offset $FFC of a file loaded at $D000 is $DFFC, so the reset vector points at $D000.
        side[data + 0xFFC] = 0x00;
        side[data + 0xFFD] = (byte) 0xD0;
        return side;
    }

    /**
     * Adds up the cycles stepInstruction reports until a frame's worth has run. Math.max(1, ...)
     * keeps the loop moving if a step reports none, and the last step's overshoot is not carried
     * into the next frame.
     */
    private static void runFrames(Nes nes, int frames) {
        for (int frame = 0; frame < frames; frame++) {
            int cycles = 0;
            while (cycles < FRAME_CYCLES) {
                cycles += Math.max(1, nes.stepInstruction());
            }
        }
    }

    private static int peak(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        }
        return peak;
    }

    /** 16 KB PRG mirrored at $8000 and $C000 with the reset vector at $C000, and 8 KB CHR. */
    static byte[] inesImage(int mapper, boolean battery) {
        // A 16-byte header, one 16 KiB PRG bank and one 8 KiB CHR bank, matching the counts in
        // bytes 4 and 5.
        byte[] image = new byte[16 + 0x4000 + 0x2000];
        image[0] = 'N';
        image[1] = 'E';
        image[2] = 'S';
        image[3] = 0x1A;
        image[4] = 1;
        image[5] = 1;
        // Byte 6 holds the mapper's low nibble in its high nibble, plus bit 1 for battery. Mapper
        // 255 with battery gives 0xF2, and byte 7 carries 0xF0.
        image[6] = (byte) (((mapper & 0x0F) << 4) | (battery ? 0x02 : 0));
        image[7] = (byte) (mapper & 0xF0);
        for (int i = 0; i < PROGRAM.length; i++) {
            image[16 + i] = (byte) PROGRAM[i];
        }
        // With the bank mirrored, PRG offset $3FFC appears at $FFFC, giving reset vector $C000.
        image[16 + 0x3FFC] = 0x00;
        image[16 + 0x3FFD] = (byte) 0xC0;
        return image;
    }
}
