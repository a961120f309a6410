/*
 * Emulates a cartridge bank switcher with two switchable 8 KiB PRG windows at 0x8000-0xBFFF, a 16
 * KiB window fixed to the last ROM bank at 0xC000-0xFFFF, and four 2 KiB CHR slots. Its registers
 * sit at 0x6000-0x7001 and can only be written, because cpuRead returns 0 below 0x8000. A write
 * anywhere in 0x8000-0x9FFF sets the outer bits. cpuRead and the PPU methods put those bits above
 * the inner bank numbers before bankOffset wraps the result to the storage size.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

public final class JyMapper91 implements Mapper {
  private static final int PRG_8K = 0x2000;
  private static final int PRG_16K = 0x4000;
  private static final int CHR_2K = 0x0800;

  private final byte[] prgRom;
  private final byte[] chrStorage;
  private final boolean chrRam;

  private final int[] chrBanks = new int[4];
  private final int[] prgBanks = new int[2];

  private int outerPrg;
  private int outerChr;
  private Mirroring mirroring;

  public JyMapper91(byte[] prgRom, byte[] chrRom, Mirroring mirroring) {
    // At least 16 KiB is required so the fixed upper window has one full bank.
    if (prgRom == null || prgRom.length < PRG_16K) {
      throw new IllegalArgumentException("Mapper 91 requiere PRG valido");
    }

    this.prgRom = prgRom.clone();
    this.chrRam = chrRom == null || chrRom.length == 0;
    this.chrStorage = chrRam ? new byte[CHR_2K * 4] : chrRom.clone();
    this.mirroring = mirroring;
    reset();
  }

  @Override
  public int cpuRead(int address) {
    address &= 0xFFFF;
    if (address < 0x8000) {
      return 0;
    }

    if (address < 0xC000) {
      int slot = (address - 0x8000) / PRG_8K;
      int bank = effectivePrgBank(prgBanks[slot]);
      return prgRom[bankOffset(bank, address & (PRG_8K - 1), prgRom.length, PRG_8K)] & 0xFF;
    }

    // Uses the 16 KiB bank size, so the upper half of the address space is one unswitched block at
    // the end of the ROM.
    int lastBank = Math.max(0, (prgRom.length / PRG_16K) - 1);
    return prgRom[bankOffset(lastBank, address & (PRG_16K - 1), prgRom.length, PRG_16K)] & 0xFF;
  }

  @Override
  public void cpuWrite(int address, int value) {
    address &= 0xFFFF;
    value &= 0xFF;

    if (address >= 0x6000 && address <= 0x6003) {
      // 0x6000-0x6003 select the CHR bank for slots 0-3, each a full byte.
      chrBanks[address & 0x03] = value;
      return;
    }
    if (address == 0x6004) {
      mirroring = Mirroring.HORIZONTAL;
      return;
    }
    if (address == 0x6005) {
      mirroring = Mirroring.VERTICAL;
      return;
    }
    if (address == 0x7000 || address == 0x7001) {
      prgBanks[address & 0x01] = value;
      return;
    }
    if (address >= 0x8000 && address <= 0x9FFF) {
      outerChr = value & 0x01;
      // Bit 0 picks the CHR outer bank and bits 1-2 the PRG outer bank. For example, value 0x05
      // gives outerChr 1 and outerPrg 2.
      outerPrg = (value >>> 1) & 0x03;
    }
  }

  @Override
  public int ppuRead(int address) {
    int slot = (address & 0x1FFF) / CHR_2K;
    // The CHR outer bit lands above the 8-bit inner bank, so outerChr 1 with register 4 gives bank
    // 260 before wrapping.
    int bank = chrBanks[slot] | (outerChr << 8);
    return chrStorage[bankOffset(bank, address & (CHR_2K - 1), chrStorage.length, CHR_2K)] & 0xFF;
  }

  @Override
  public void ppuWrite(int address, int value) {
    if (!chrRam) {
      return;
    }
    int slot = (address & 0x1FFF) / CHR_2K;
    int bank = chrBanks[slot] | (outerChr << 8);
    chrStorage[bankOffset(bank, address & (CHR_2K - 1), chrStorage.length, CHR_2K)] =
        (byte) (value & 0xFF);
  }

  @Override
  public Mirroring getMirroring() {
    return mirroring;
  }

  @Override
  public void reset() {
    chrBanks[0] = 0;
    chrBanks[1] = 1;
    chrBanks[2] = 2;
    chrBanks[3] = 3;
    prgBanks[0] = 0;
    prgBanks[1] = 1;
    outerPrg = 0;
    outerChr = 0;
  }

  private int effectivePrgBank(int bank) {
    // Keeps the low four bits of the register and places the outer bank above them, so register 3
    // with outerPrg 2 gives bank 35.
    return (bank & 0x0F) | (outerPrg << 4);
  }

  private int bankOffset(int bank, int offset, int dataLength, int bankSize) {
    int bankCount = Math.max(1, dataLength / bankSize);
    int wrappedBank = Math.floorMod(bank, bankCount);
    return (wrappedBank * bankSize) + (offset & (bankSize - 1));
  }
}
