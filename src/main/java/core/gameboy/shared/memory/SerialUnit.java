/*
 * Simulates a serial transfer with no partner. writeControl starts a countdown when bits 7 and 0
 * are both set. tick then emits the data byte into the buffer, sets the data register to 0xFF and
 * clears control bit 7.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class SerialUnit implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Chosen when control bit 1 is set: 128 cycles instead of 4096.
   */
  private static final int FAST_INTERNAL_TRANSFER_CYCLES = 4096 / 32;
  private static final int NORMAL_INTERNAL_TRANSFER_CYCLES = 4096;

  private boolean active;
  private int remainingCycles;

  boolean tick(int cycles, byte[] io, StringBuilder buffer)
  {
    if (!active) {
      return false;
    }

    remainingCycles -= cycles;
    if (remainingCycles > 0) {
      return false;
    }

    active = false;
    buffer.append((char) (io[0x01] & 0xFF));
    io[0x01] = (byte) 0xFF;
    io[0x02] = (byte) (io[0x02] & 0x7F);
    return true;
  }

  void writeControl(byte[] io, int transferControl)
  {
    io[0x02] = (byte) transferControl;
    if ((transferControl & 0x81) == 0x81) {
      active = true;
      remainingCycles = (transferControl & 0x02) == 0 ? NORMAL_INTERNAL_TRANSFER_CYCLES : FAST_INTERNAL_TRANSFER_CYCLES;
    } else if ((transferControl & 0x80) != 0) {
      active = false;
      remainingCycles = 0;
    } else if ((transferControl & 0x80) == 0) {
      active = false;
      remainingCycles = 0;
    }
  }
}
