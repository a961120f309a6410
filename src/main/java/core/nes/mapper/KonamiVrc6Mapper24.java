/*
 * Emulates a bank switcher with 8 KiB of PRG RAM at 0x6000-0x7FFF, a switchable 16 KiB window at
 * 0x8000, a switchable 8 KiB window at 0xC000, a final window fixed to the last 8 KiB ROM bank,
 * and eight 1 KiB CHR slots. cpuWrite decodes registers from the top address nibble and the low
 * two address bits, and also programs an 8-bit IRQ counter that counts up from a latch. onCpuCycle
 * clocks the counter in cycle mode and onPpuScanline clocks it otherwise. isIrqAsserted reports
 * the line until reset or a write to 0xF001 or 0xF002 clears it.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

public final class KonamiVrc6Mapper24 implements Mapper {
  private static final int PRG_8K = 0x2000;
  private static final int PRG_16K = 0x4000;
  private static final int CHR_1K = 0x0400;

  private final byte[] prgRom;
  private final byte[] prgRam = new byte[PRG_8K];
  private final byte[] chrStorage;
  private final boolean chrRam;
  private final int[] chrBanks = new int[8];

  private int prg16Bank;
  private int prg8Bank;
  private Mirroring mirroring;

  /**
   * The latch reloads the counter, the prescaler holds the PPU dots left in scanline mode, and
   * irqEnabledAfterAck is the enable value that an acknowledge restores.
   */
  private int irqLatch;
  private int irqCounter;
  private int irqPrescaler;
  private boolean irqEnabled;
  private boolean irqEnabledAfterAck;
  private boolean irqCycleMode;
  private boolean irqAsserted;

  public KonamiVrc6Mapper24(byte[] prgRom, byte[] chrRom, Mirroring mirroring) {
    if (prgRom == null || prgRom.length < PRG_8K * 3) {
      throw new IllegalArgumentException("VRC6 requiere PRG valido");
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
    if (address < 0xC000) {
      return prgRom[bankOffset(prg16Bank, address & (PRG_16K - 1), prgRom.length, PRG_16K)] & 0xFF;
    }

    // The 0xE000-0xFFFF window always shows the final 8 KiB bank of the ROM.
    int bank = address < 0xE000 ? prg8Bank : (prgRom.length / PRG_8K) - 1;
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

    // Keeping only the top nibble and bits 0-1 makes each register repeat across its 4 KiB block,
    // so 0x8FF2 acts like 0x8002.
    int normalized = address & 0xF003;
    if (normalized >= 0x8000 && normalized <= 0x8003) {
      prg16Bank = value & 0x0F;
      return;
    }
    if (normalized == 0xB003) {
      writeMirroring(value);
      return;
    }
    if (normalized >= 0xC000 && normalized <= 0xC003) {
      prg8Bank = value & 0x1F;
      return;
    }
    if (normalized >= 0xD000 && normalized <= 0xD003) {
      // The low two address bits pick slots 0-3 here and slots 4-7 under 0xE000.
      chrBanks[address & 0x03] = value;
      return;
    }
    if (normalized >= 0xE000 && normalized <= 0xE003) {
      chrBanks[(address & 0x03) + 4] = value;
      return;
    }
    if (normalized == 0xF000) {
      irqLatch = value;
      return;
    }
    if (normalized == 0xF001) {
      // Bit 1 enables counting, bit 0 is the enable kept for after an acknowledge, and bit 2
      // selects CPU-cycle clocking.
      irqEnabled = (value & 0x02) != 0;
      irqEnabledAfterAck = (value & 0x01) != 0;
      irqCycleMode = (value & 0x04) != 0;
      irqAsserted = false;
      // Enabling reloads the counter from the latch and restarts the scanline prescaler at a full
      // line.
      if (irqEnabled) {
        irqCounter = irqLatch;
        irqPrescaler = 341;
      }
      return;
    }
    if (normalized == 0xF002) {
      irqAsserted = false;
      // Acknowledge drops the line and restores the enable saved in bit 0 of the last 0xF001
      // write.
      irqEnabled = irqEnabledAfterAck;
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
  public void onCpuCycle() {
    // In cycle mode every CPU cycle clocks the counter directly, and the prescaler is not used.
    if (!irqEnabled || !irqCycleMode) {
      return;
    }
    clockIrq();
  }

  @Override
  public void onPpuScanline() {
    if (!irqEnabled || irqCycleMode) {
      return;
    }

    // Each scanline spans 341 PPU dots (three per CPU cycle, about 114 cycles), so the 341-dot
    // prescaler expires once per scanline.
    irqPrescaler -= 341;
    if (irqPrescaler <= 0) {
      // The reload adds one full scanline of dots to what remains.
      irqPrescaler += 341;
      clockIrq();
    }
  }

  @Override
  public boolean isIrqAsserted() {
    return irqAsserted;
  }

  @Override
  public void reset() {
    prg16Bank = 0;
    // The 0xC000 window starts on the second-to-last bank, so the top 16 KiB maps the end of the
    // ROM. PRG RAM and mirroring keep their contents across reset.
    prg8Bank = Math.max(0, (prgRom.length / PRG_8K) - 2);
    for (int index = 0; index < chrBanks.length; index++) {
      chrBanks[index] = index;
    }
    irqLatch = 0;
    irqCounter = 0;
    irqPrescaler = 341;
    irqEnabled = false;
    irqEnabledAfterAck = false;
    irqCycleMode = false;
    irqAsserted = false;
  }

  private void writeMirroring(int value) {
    // Bits 2-3 choose the mode: 0x00 vertical, 0x04 horizontal, 0x08 one-screen lower, 0x0C
    // one-screen upper.
    switch (value & 0x0C) {
      case 0x00 -> mirroring = Mirroring.VERTICAL;
      case 0x04 -> mirroring = Mirroring.HORIZONTAL;
      case 0x08 -> mirroring = Mirroring.ONE_SCREEN_LOWER;
      default -> mirroring = Mirroring.ONE_SCREEN_UPPER;
    }
  }

  private void clockIrq() {
    // The counter counts up and fires on the clock after 0xFF. With latch 0xFC it goes to 0xFD,
    // 0xFE and 0xFF, and the fourth clock reloads 0xFC and asserts the IRQ, so an IRQ comes every
    // 256 minus latch clocks.
    if (irqCounter == 0xFF) {
      irqCounter = irqLatch;
      irqAsserted = true;
      return;
    }
    irqCounter = (irqCounter + 1) & 0xFF;
  }

  private int bankOffset(int bank, int offset, int dataLength, int bankSize) {
    int bankCount = Math.max(1, dataLength / bankSize);
    int wrappedBank = Math.floorMod(bank, bankCount);
    return (wrappedBank * bankSize) + (offset & (bankSize - 1));
  }
}
