/*
 * Emulates a cartridge bank switcher that splits CPU space 0x8000-0xFFFF into four 8 KiB PRG
 * windows and PPU space 0x0000-0x1FFF into eight 1 KiB CHR slots. cpuWrite fills the bank tables,
 * the two outer-bank registers and the mirroring mode. cpuRead, ppuRead and ppuWrite then join
 * each window's inner bank with its outer bits and pass the result through bankOffset, which wraps
 * it to the storage size. The constructor calls reset so the tables are set before any access.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

public final class JyMapper90 implements Mapper {
  private static final int PRG_8K = 0x2000;
  private static final int CHR_1K = 0x0400;

  private final byte[] prgRom;
  private final byte[] chrStorage;
  private final boolean chrRam;

  /**
   * Inner bank numbers: once written, PRG entries hold 0-31 and CHR entries a full byte, and the
   * outer registers supply the higher bits.
   */
  private final int[] prgBanks = new int[4];
  private final int[] chrBanks = new int[8];

  private int prgOuter;
  private int chrOuter;
  private Mirroring mirroring;

  public JyMapper90(byte[] prgRom, byte[] chrRom, Mirroring mirroring) {
    if (prgRom == null || prgRom.length < PRG_8K * 2) {
      throw new IllegalArgumentException("Mapper 90 requiere PRG valido");
    }

    this.prgRom = prgRom.clone();
    this.chrRam = chrRom == null || chrRom.length == 0;
    // With no CHR ROM, 8 KiB of writable CHR RAM is made, enough for all eight 1 KiB slots.
    this.chrStorage = chrRam ? new byte[CHR_1K * 8] : chrRom.clone();
    this.mirroring = mirroring;
    reset();
  }

  @Override
  public int cpuRead(int address) {
    address &= 0xFFFF;
    if (address < 0x8000) {
      return 0;
    }

    int window = Math.min((address - 0x8000) / PRG_8K, 3);
    // The outer value sits above the five inner bits. For example, prgOuter 1 with inner bank 3
    // gives 35, which a 256 KiB ROM (32 banks) wraps back to 3.
    int bank = prgBanks[window] | (prgOuter << 5);
    return prgRom[bankOffset(bank, address & (PRG_8K - 1), prgRom.length, PRG_8K)] & 0xFF;
  }

  @Override
  public void cpuWrite(int address, int value) {
    address &= 0xFFFF;
    value &= 0xFF;

    if (address >= 0x8000 && address <= 0x8003) {
      prgBanks[address & 0x03] = value & 0x1F;
      return;
    }
    if (address >= 0x9000 && address <= 0x9007) {
      chrBanks[address & 0x07] = value;
      return;
    }
    if (address == 0xA000) {
      switch (value & 0x03) {
        case 0 -> mirroring = Mirroring.VERTICAL;
        case 1 -> mirroring = Mirroring.HORIZONTAL;
        // Values 2 and 3 leave mirroring as it was.
        default -> {
        }
      }
      return;
    }
    if (address == 0xD000) {
      prgOuter = value & 0x03;
      return;
    }
    if (address == 0xD001) {
      chrOuter = value & 0x03;
    }
  }

  @Override
  public int ppuRead(int address) {
    int slot = (address & 0x1FFF) / CHR_1K;
    int bank = chrBanks[slot] | (chrOuter << 8);
    return chrStorage[bankOffset(bank, address & (CHR_1K - 1), chrStorage.length, CHR_1K)]
        & 0xFF;
  }

  @Override
  public void ppuWrite(int address, int value) {
    if (!chrRam) {
      return;
    }
    int slot = (address & 0x1FFF) / CHR_1K;
    int bank = chrBanks[slot] | (chrOuter << 8);
    chrStorage[bankOffset(bank, address & (CHR_1K - 1), chrStorage.length, CHR_1K)] =
        (byte) (value & 0xFF);
  }

  @Override
  public Mirroring getMirroring() {
    return mirroring;
  }

  @Override
  public void reset() {
    prgBanks[0] = 0;
    prgBanks[1] = 1;
    // Windows 2 and 3 start on the last two 8 KiB banks of the ROM.
    prgBanks[2] = Math.max(0, (prgRom.length / PRG_8K) - 2);
    prgBanks[3] = Math.max(0, (prgRom.length / PRG_8K) - 1);

    for (int index = 0; index < chrBanks.length; index++) {
      chrBanks[index] = index;
    }

    prgOuter = 0;
    chrOuter = 0;
  }

  private int bankOffset(int bank, int offset, int dataLength, int bankSize) {
    // Counts whole banks, with a minimum of one, so floorMod never divides by zero and a negative
    // or oversized bank still lands in range.
    int bankCount = Math.max(1, dataLength / bankSize);
    int wrappedBank = Math.floorMod(bank, bankCount);
    return (wrappedBank * bankSize) + (offset & (bankSize - 1));
  }
}
