/*
 * Emulates a bank switcher with 8 KiB of PRG RAM at 0x6000-0x7FFF, three switchable 8 KiB PRG
 * windows, a last window fixed to the final 8 KiB bank, and eight 1 KiB CHR slots. cpuWrite
 * decodes each register from the top address nibble plus address bit 4, which separates the two
 * registers of a pair. ppuRead and ppuWrite look up the CHR table, and bankOffset wraps every bank
 * to the storage size.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

public final class KonamiVrc7Mapper85 implements Mapper {
  private static final int PRG_8K = 0x2000;
  private static final int CHR_1K = 0x0400;

  private final byte[] prgRom;
  private final byte[] prgRam = new byte[PRG_8K];
  private final byte[] chrStorage;
  private final boolean chrRam;

  private final int[] prgBanks = new int[3];
  private final int[] chrBanks = new int[8];
  private Mirroring mirroring;

  public KonamiVrc7Mapper85(byte[] prgRom, byte[] chrRom, Mirroring mirroring) {
    if (prgRom == null || prgRom.length < PRG_8K * 4) {
      throw new IllegalArgumentException("VRC7 requiere al menos 32 KiB de PRG");
    }

    this.prgRom = prgRom.clone();
    this.chrRam = chrRom == null || chrRom.length == 0;
    this.chrStorage = chrRam ? new byte[CHR_1K * 8] : chrRom.clone();
    this.mirroring = mirroring;
    reset();
  }

  @Override
  public int cpuRead(int address) {
    address &= 0xFFFF;
    if (address >= 0x6000 && address <= 0x7FFF) {
      return prgRam[address - 0x6000] & 0xFF;
    }
    if (address < 0x8000) {
      return 0;
    }

    int slot = (address - 0x8000) / PRG_8K;
    // Slot 3 (0xE000-0xFFFF) always reads the final 8 KiB bank.
    int bank = slot < 3 ? prgBanks[slot] : (prgRom.length / PRG_8K) - 1;
    return prgRom[bankOffset(bank, address & (PRG_8K - 1), prgRom.length, PRG_8K)] & 0xFF;
  }

  @Override
  public void cpuWrite(int address, int value) {
    address &= 0xFFFF;
    value &= 0xFF;

    if (address >= 0x6000 && address <= 0x7FFF) {
      prgRam[address - 0x6000] = (byte) value;
      return;
    }
    if (address < 0x8000) {
      return;
    }

    int group = address & 0xF000;
    // Bit 4 (0x10), not bit 0, tells the paired registers apart, so 0x8010 sets the second PRG
    // window.
    boolean odd = (address & 0x0010) != 0;
    if (group == 0x8000) {
      // Six bits allow banks 0-63 before bankOffset wraps them to the ROM size.
      prgBanks[odd ? 1 : 0] = value & 0x3F;
      return;
    }
    if (group == 0x9000 && !odd) {
      prgBanks[2] = value & 0x3F;
      return;
    }
    if (group >= 0xA000 && group <= 0xD000) {
      // Each 4 KiB group from 0xA000 covers two slots, with 0xA000 giving 0, 0xB000 giving 2 and
      // 0xD000 giving 6, plus one for the odd register. For example, 0xB010 selects slot 3, so the
      // index always stays within 0-7.
      int index = ((group - 0xA000) >>> 11) + (odd ? 1 : 0);
      if (index >= 0 && index < chrBanks.length) {
        chrBanks[index] = value;
      }
      return;
    }
    if (group == 0xE000 && !odd) {
      // The low two bits choose vertical, horizontal, one-screen lower or one-screen upper.
      switch (value & 0x03) {
        case 0 -> mirroring = Mirroring.VERTICAL;
        case 1 -> mirroring = Mirroring.HORIZONTAL;
        case 2 -> mirroring = Mirroring.ONE_SCREEN_LOWER;
        default -> mirroring = Mirroring.ONE_SCREEN_UPPER;
      }
    }
  }

  @Override
  public int ppuRead(int address) {
    int slot = (address & 0x1FFF) / CHR_1K;
    return chrStorage[
            bankOffset(chrBanks[slot], address & (CHR_1K - 1), chrStorage.length, CHR_1K)]
        & 0xFF;
  }

  @Override
  public void ppuWrite(int address, int value) {
    if (!chrRam) {
      return;
    }
    int slot = (address & 0x1FFF) / CHR_1K;
    chrStorage[bankOffset(chrBanks[slot], address & (CHR_1K - 1), chrStorage.length, CHR_1K)] =
        (byte) (value & 0xFF);
  }

  @Override
  public Mirroring getMirroring() {
    return mirroring;
  }

  @Override
  public void reset() {
    // Reset leaves PRG RAM and mirroring as they were.
    prgBanks[0] = 0;
    prgBanks[1] = 1;
    prgBanks[2] = 2;
    for (int index = 0; index < chrBanks.length; index++) {
      chrBanks[index] = index;
    }
  }

  private int bankOffset(int bank, int offset, int dataLength, int bankSize) {
    int bankCount = Math.max(1, dataLength / bankSize);
    int wrappedBank = Math.floorMod(bank, bankCount);
    return (wrappedBank * bankSize) + (offset & (bankSize - 1));
  }
}
