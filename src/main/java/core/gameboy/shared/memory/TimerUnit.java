/*
 * Emulates the divider and timer. A 16-bit counter is mirrored to io[0x04], and TIMA, TMA and TAC
 * live in io[0x05..0x07]. TIMA rises on each falling edge of the counter bit chosen by TAC,
 * including edges caused by DIV and TAC writes. An overflow starts an 8-cycle delay, and after 4
 * of those cycles TMA is loaded and tick reports an interrupt.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;

final class TimerUnit implements Serializable {
  private static final long serialVersionUID = 1L;

  private int dividerCounter;
  /**
   * Values 1 to 4 mean TMA is already loaded. writeTima and writeTma check this.
   */
  private int timaReloadDelay;

  int dividerCounter()
  {
    return dividerCounter;
  }

  void reset(byte[] io)
  {
    dividerCounter = 0xAC00;
    io[0x04] = (byte) (dividerCounter >> 8);
    io[0x05] = 0;
    io[0x06] = 0;
    io[0x07] = (byte) 0xF8;
  }

  boolean tick(int cycles, byte[] io)
  {
    if (cycles <= 0) {
      return false;
    }
    if (timaReloadDelay != 0) {
      return tickCycleAccurate(cycles, io);
    }

    // Fast path: only advance DIV when no timer edge can fall inside this step.
    int tac = io[0x07] & 0xFF;
    int period = 0;
    if ((tac & 0x04) != 0) {
      period = timerBitMask(tac) << 1;
    }
    // Example: with TAC 0x05 (bit 3, period 16) and the counter at 0xAC0C, 4 cycles reach the next
    // edge, so steps of 4 or more take the slow path.
    if (period != 0 && cycles >= period - (dividerCounter & (period - 1))) {
      return tickCycleAccurate(cycles, io);
    }

    dividerCounter = (dividerCounter + cycles) & 0xFFFF;
    io[0x04] = (byte) (dividerCounter >> 8);
    return false;
  }

  private boolean tickCycleAccurate(int cycles, byte[] io)
  {
    boolean requestTimer = false;

    for (int cycle = 0; cycle < cycles; cycle++) {
      if (timaReloadDelay > 0) {
        timaReloadDelay--;
        if (timaReloadDelay == 4) {
          io[0x05] = io[0x06];
          requestTimer = true;
        }
      }

      boolean previousSignal = timerSignal(io);
      dividerCounter = (dividerCounter + 1) & 0xFFFF;
      io[0x04] = (byte) (dividerCounter >> 8);
      boolean nextSignal = timerSignal(io);
      if (previousSignal && !nextSignal) {
        incrementTima(io);
      }
    }

    return requestTimer;
  }

  void writeDiv(byte[] io)
  {
    boolean signal = timerSignal(io);
    dividerCounter = 0;
    io[0x04] = 0;
    if (signal) {
      incrementTima(io);
    }
  }

  void writeTima(byte[] io, int value)
  {
    if (timaReloadDelay > 0 && timaReloadDelay <= 4) {
      return;
    }
    // A write in the first four delay cycles cancels the pending reload.
    if (timaReloadDelay > 4) {
      timaReloadDelay = 0;
    }
    io[0x05] = (byte) value;
  }

  void writeTma(byte[] io, int value)
  {
    io[0x06] = (byte) value;
    if (timaReloadDelay > 0 && timaReloadDelay <= 4) {
      io[0x05] = (byte) value;
    }
  }

  void writeTac(byte[] io, int value)
  {
    boolean signal = timerSignal(io);
    io[0x07] = (byte) (0xF8 | (value & 0x07));
    boolean next = timerSignal(io);
    if (signal && !next) {
      incrementTima(io);
    }
  }

  private boolean timerSignal(byte[] io)
  {
    int tac = io[0x07] & 0xFF;
    if ((tac & 0x04) == 0) {
      return false;
    }
    return (dividerCounter & timerBitMask(tac)) != 0;
  }

  private void incrementTima(byte[] io)
  {
    if (timaReloadDelay > 0) {
      return;
    }
    int tima = io[0x05] & 0xFF;
    if (tima == 0xFF) {
      io[0x05] = 0;
      timaReloadDelay = 8;
    } else {
      io[0x05] = (byte) (tima + 1);
    }
  }

  private int timerBitMask(int tac)
  {
    // Mode 1 watches bit 3, so TIMA rises every 16 cycles. Mode 0 watches bit 9, so it rises every
    // 1024 cycles.
    switch (tac & 0x03) {
      case 0 -> {
        return 1 << 9;
      }
      case 1 -> {
        return 1 << 3;
      }
      case 2 -> {
        return 1 << 5;
      }
      default -> {
        return 1 << 7;
      }
    }
  }
}
