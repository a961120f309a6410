/*
 * Holds a command byte and a data byte, selected by the low 13 address bits. Data written after
 * command 0 or 1 sets the low or high nibble of the ROM bank.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class Tama5Registers implements Serializable {
  private static final long serialVersionUID = 1L;

  private int romBank = 1;
  private int command;
  private int data;

  int romBank()
  {
    return romBank;
  }

  int read(int address)
  {
    if ((address & 0x1FFF) == 0x0001) {
      return command & 0xFF;
    }
    // Data reads force bits 0-1 to 01.
    return (data & 0xFC) | 1;
  }

  void write(int address, int value)
  {
    if ((address & 0x1FFF) == 0x0001) {
      command = value & 0xFF;
      return;
    }
    data = value & 0xFF;
    if (command == 0x00) {
      romBank = (romBank & 0xF0) | (value & 0xF);
    }
    if (command == 0x01) {
      romBank = (romBank & 0x0F) | ((value & 0xF) << 4);
    }
  }
}
