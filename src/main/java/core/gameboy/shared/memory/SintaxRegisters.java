/*
 * Turns bank-switch writes into a ROM bank number and a byte-decoding key. write routes by address
 * into selectedBank, highBank, mode or one of four keys. bank() permutes the bits of selectedBank
 * according to mode and puts highBank at bit 8.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class SintaxRegisters implements Serializable {
  private static final long serialVersionUID = 1L;
  // Bank-number bit permutation per mode; null means the bank is used unscrambled.
  private static final int[][] WIRING = {
    {2, 1, 4, 3, 6, 5, 0, 7},
    {3, 2, 5, 4, 7, 6, 1, 0},
    null,
    null,
    null,
    {4, 5, 2, 3, 0, 1, 6, 7},
    null,
    {6, 7, 4, 5, 1, 3, 0, 2},
    null,
    {7, 6, 1, 0, 3, 2, 5, 4},
    null,
    {5, 4, 7, 6, 1, 0, 3, 2},
    null,
    {2, 3, 4, 5, 6, 7, 0, 1},
    null,
    null
  };

  private final int[] keys = new int[4];
  private int mode = 0xF;
  private int highBank;
  private int selectedBank = 1;

  void write(int address, int value)
  {
    if (address >= 0x2000 && address < 0x3000) {
      selectedBank = value;
    } else if (address >= 0x3000 && address < 0x4000) {
      highBank = value & 1;
    } else if ((address & 0xF0F0) == 0x5010) {
      mode = value & 0xF;
    } else if (address >= 0x7000 && address < 0x8000) {
      // Address bits 4-7 with values 2 to 5 select keys 0 to 3. Other values are ignored.
      int component = ((address >> 4) & 0xF) - 2;
      if (component >= 0 && component < keys.length) {
        keys[component] = value;
      }
    }
  }

  int bank()
  {
    int low = selectedBank;
    int[] wiring = WIRING[mode];
    if (wiring != null) {
      low = 0;
      for (int bit = 0; bit < 8; bit++) {
        // Output bit n takes input bit wiring[n]. In mode 0, bit 2 of selectedBank becomes bit 0.
        low |= ((selectedBank >> wiring[bit]) & 1) << bit;
      }
    }
    return (highBank << 8) | low;
  }

  int decode(int value)
  {
    // The key is chosen from the low two bits of the unpermuted selectedBank.
    return value ^ keys[selectedBank & 3];
  }
}
