/*
 * Decodes CPU and PPU accesses for the disk system and forwards them to a BIOS copy, work RAM, CHR
 * RAM, the drive and the audio channel. Reads: $4030–$4033 go to the drive, $4040–$4097 to audio,
 * $6000–$DFFF to work RAM, and $E000 and up to the BIOS. Writes: $4020–$4026 go to the drive, and
 * the same $4040–$4097 and $6000–$DFFF ranges go to audio and work RAM. Every PPU address is
 * masked into the 8 KB CHR RAM. Each CPU cycle clocks the drive and then audio, and only the drive
 * can assert the IRQ. State is saved behind a magic value and a version.
 */
package core.nes.fds;

import core.nes.apu.ExpansionAudioSource;
import core.nes.cartridge.Mirroring;
import core.nes.mapper.Mapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * CPU/PPU address mapping for the FDS.
 *
 * <p>Routes BIOS ROM, 32 KB FDS work RAM, 8 KB CHR RAM, audio registers, and
 * disk-drive registers.
 */
final class FdsMapper implements Mapper, FdsDiskControl, ExpansionAudioSource {
    /**
     * 0x8000 bytes exactly covers $6000–$DFFF, since 0xE000 − 0x6000 = 0x8000.
     */
    private static final int PRG_RAM_SIZE = 0x8000;
    private static final int CHR_RAM_SIZE = 0x2000;
    /**
     * Compared on load to reject data that was not written by saveState.
     */
    private static final int STATE_MAGIC = 0x4644534D;
    /**
     * Version 2 adds the audio block; version 1 data has none, and loading it leaves audio
     * untouched.
     */
    private static final int STATE_VERSION = 2;
    private static final int MIN_STATE_VERSION = 1;

    private final byte[] bios;
    private final byte[] prgRam = new byte[PRG_RAM_SIZE];
    private final byte[] chrRam = new byte[CHR_RAM_SIZE];
    private final FdsDiskDrive drive;
    private final FdsAudioChannel audio = new FdsAudioChannel();
    private Mirroring mirroring = Mirroring.VERTICAL;

    FdsMapper(FdsDiskImage disk, byte[] bios) {
        // Validation runs before the clone, and the clone keeps later changes to the caller's
        // array out of the mapping.
        if (!FdsBios.isValid(bios)) throw new IllegalArgumentException("FDS requiere BIOS disksys.rom de 8192 bytes");
        this.bios = bios.clone();
        this.drive = new FdsDiskDrive(disk);
    }

    @Override public int cpuRead(int address) {
        int a = address & 0xFFFF;
        if (a >= 0x4030 && a <= 0x4033) return drive.readRegister(a);
        if (a >= 0x4040 && a <= 0x4097) return audio.readRegister(a);
        // Index is offset from $6000: $6000 maps to 0 and $DFFF to 0x7FFF.
        if (a >= 0x6000 && a <= 0xDFFF) return 0xFF & prgRam[a - 0x6000];
        if (a >= 0xE000) return 0xFF & bios[a - 0xE000];
        // Every other address reads as 0, including $4020–$402F and $4034–$403F.
        return 0;
    }

    @Override public void cpuWrite(int address, int value) {
        int a = address & 0xFFFF;
        int v = value & 0xFF;
        if (a >= 0x4020 && a <= 0x4026) {
            boolean timerIrqEnableWritten = drive.writeRegister(a, v);
            // $4023 is also seen by the audio channel.
            if (a == 0x4023) audio.writeRegister(a, v);
            // Mirroring changes only on a $4025 write for which drive.writeRegister returned true.
            // Bit 3 set selects HORIZONTAL and clear selects VERTICAL.
            if (a == 0x4025 && timerIrqEnableWritten) mirroring = (value & 0x08) != 0 ? Mirroring.HORIZONTAL : Mirroring.VERTICAL;
            return;
        }
        if (a >= 0x4040 && a <= 0x4097) { audio.writeRegister(a, v); return; }
        // Other addresses, including the BIOS range, ignore writes.
        if (a >= 0x6000 && a <= 0xDFFF) prgRam[a - 0x6000] = (byte) v;
    }

    /**
     * The 0x1FFF mask keeps every index inside the 8 KB array.
     */
    @Override public int ppuRead(int address) { return 0xFF & chrRam[address & 0x1FFF]; }
    @Override public void ppuWrite(int address, int value) { chrRam[address & 0x1FFF] = (byte) (value & 0xFF); }
    @Override public Mirroring getMirroring() { return mirroring; }

    /**
     * Clears both RAMs and mirroring and resets the drive and audio; the BIOS copy and the disk
     * object are kept.
     */
    @Override public void reset() {
        java.util.Arrays.fill(prgRam, (byte) 0);
        java.util.Arrays.fill(chrRam, (byte) 0);
        mirroring = Mirroring.VERTICAL;
        drive.reset();
        audio.reset();
    }

    @Override public void onCpuCycle() {
        drive.clockCpuCycle();
        audio.clockCpuCycle();
    }

    @Override public boolean isIrqAsserted() { return drive.isIrqAsserted(); }

    @Override public double sample(double cartExpansionLevel) { return audio.sample(cartExpansionLevel); }

    @Override public void replaceDisk(FdsDiskImage d) { drive.replaceDisk(d); }
    @Override public FdsDiskImage diskImage() { return drive.diskImage(); }
    @Override public byte[] diskFingerprint() { return drive.diskFingerprint(); }
    @Override public int sideCount() { return drive.sideCount(); }
    @Override public int currentSide() { return drive.currentSide(); }
    @Override public boolean isDiskInserted() { return drive.isDiskInserted(); }
    @Override public void insertSide(int sideIndex) { drive.insertSide(sideIndex); }
    @Override public void insertNextSide() { drive.insertNextSide(); }
    @Override public void ejectDisk() { drive.ejectDisk(); }
    @Override public void setAutoDiskCyclingEnabled(boolean enabled) { drive.setAutoDiskCyclingEnabled(enabled); }
    @Override public byte[] saveRam() { return drive.saveDiskData(); }
    /**
     * Null or empty data is ignored, leaving the drive's current disk data in place.
     */
    @Override public void loadRam(byte[] data) { if (data != null && data.length != 0) drive.loadDiskData(data); }

    /**
     * Layout: magic, version, length-prefixed prgRam and chrRam, mirroring name, then
     * length-prefixed drive and audio blobs. Any failure is rethrown as IllegalStateException.
     */
    @Override public byte[] saveState() {
        try { ByteArrayOutputStream b = new ByteArrayOutputStream(); DataOutputStream o = new DataOutputStream(b);
            o.writeInt(STATE_MAGIC); o.writeInt(STATE_VERSION); writeBytes(o, prgRam); writeBytes(o, chrRam); o.writeUTF(mirroring.name()); writeBytes(o, drive.saveState()); writeBytes(o, audio.saveState()); return b.toByteArray();
        } catch (Exception e) { throw new IllegalStateException("No se pudo guardar estado mapper FDS", e); }
    }

    @Override public void loadState(byte[] data) {
        if (data == null || data.length == 0) return;
        // Magic and version are checked before anything is overwritten; any failure is rethrown as
        // IllegalArgumentException.
        try { DataInputStream i = new DataInputStream(new ByteArrayInputStream(data)); int magic = i.readInt(); int version = i.readInt();
            if (magic != STATE_MAGIC || version < MIN_STATE_VERSION || version > STATE_VERSION) throw new IllegalArgumentException("Estado mapper FDS incompatible");
            readInto(i, prgRam); readInto(i, chrRam); mirroring = Mirroring.valueOf(i.readUTF()); drive.loadState(readBytes(i)); if (version >= 2) audio.loadState(readBytes(i));
        } catch (Exception e) { throw new IllegalArgumentException("No se pudo cargar estado mapper FDS", e); }
    }

    private static void writeBytes(DataOutputStream o, byte[] b) throws IOException { o.writeInt(b.length); o.write(b); }
    private static byte[] readBytes(DataInputStream i) throws IOException { byte[] b = new byte[i.readInt()]; i.readFully(b); return b; }
    /**
     * Copies min(saved, current) bytes, so shorter saved data leaves the tail of dst unchanged and
     * longer data is cut off.
     */
    private static void readInto(DataInputStream i, byte[] dst) throws IOException { byte[] b = readBytes(i); System.arraycopy(b, 0, dst, 0, Math.min(b.length, dst.length)); }

    @Override public boolean hasSideEffectFreePpuReads() { return true; }
}
