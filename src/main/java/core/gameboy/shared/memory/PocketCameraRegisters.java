/*
 * Models a camera cartridge's register block. Writing register 0 with bit 0 set while idle starts
 * a timed capture: the latest host frame is converted right away into 2-bit tile data, and tick
 * later copies those tiles into the caller's RAM. Registers 1 to 6 and up control timing,
 * brightness, filtering and dithering. Reads return only the low three bits of register 0.
 */
package core.gameboy.shared.memory;

import java.io.Serializable;
import java.util.Arrays;

final class PocketCameraRegisters implements Serializable {
  private static final long serialVersionUID = 1L;
  private final byte[] registers = new byte[0x80];
  /**
   * Counts down on every tick, even with no capture running, and keeps requested true while it is
   * above zero.
   */
  private int demandClocks;
  private int clocksLeft;
  /**
   * Null when no frame was supplied, in which case RAM is left unchanged when the capture ends.
   */
  private byte[] pendingTiles;
  /**
   * Transient, so a frame is not kept across serialization.
   */
  private transient int[] hostLuma;

  PocketCameraRegisters() {
    reset();
  }

  int read(int address)
  {
    return (address & 0x7F) == 0 ? registers[0] & 7 : 0;
  }

  void write(int address, int value)
  {
    int register = address & 0x7F;
    registers[register] = (byte) value;
    // A capture starts only when no countdown is pending, so setting bit 0 again during a capture
    // does not restart it.
    if (register == 0 && (value & 1) != 0 && clocksLeft == 0) {
      int tiles = ((registers[2] & 0xFF) << 8) | (registers[3] & 0xFF);
      // Example: registers 2 and 3 holding 0x01 and 0x00 give 256 tiles, and with bit 7 of
      // register 1 clear this is (32446 + 512 + 4096) * 4 = 148216.
      clocksLeft = (32446 + (((registers[1] & 0x80) == 0 ) ? 512 : 0) + tiles * 16) * 4;
      demandClocks = 2097152;
      pendingTiles = capture(tiles);
    }
  }

  boolean busy()
  {
    // A write that clears bit 0 of register 0 makes tick stop decrementing clocksLeft.
    return clocksLeft > 0 && (registers[0] & 1) != 0;
  }

  boolean requested()
  {
    return busy() || demandClocks > 0;
  }

  void tick(int cycles, byte[] ram)
  {
    demandClocks = Math.max(0, demandClocks - cycles);
    if (!busy()) {
      return;
    }
    clocksLeft = Math.max(0, clocksLeft - cycles);
    if (clocksLeft == 0) {
      // Captured tiles land after the first 0x100 bytes of camera RAM.
      if (pendingTiles != null && ram.length >= 0x100 + pendingTiles.length) {
        System.arraycopy(pendingTiles, 0, ram, 0x100, pendingTiles.length);
      }
      pendingTiles = null;
      registers[0] &= ~1;
      demandClocks = 2097152;
    }
  }

  void frame(int width, int height, int[] pixels)
  {
    if (pixels == null) {
      hostLuma = null;
      return;
    }
    if (width < 1 || height < 1 || width > 4096 || height > 4096 || pixels.length != width * height) {
      throw new IllegalArgumentException("Invalid camera image");
    }
    int[] cameraLuma = new int[128 * 112];
    // Center-crop the host image to the 128x112 sensor aspect ratio.
    int cropWidth = Math.min(width, height * 128 / 112);
    // Example: a 640x480 image keeps 548x480 and skips 46 columns on each side.
    int cropHeight = Math.min(height, width * 112 / 128);
    cropWidth = Math.max(1, cropWidth);
    cropHeight = Math.max(1, cropHeight);
    int cropX = (width - cropWidth) / 2;
    int cropY = (height - cropHeight) / 2;
    for (int y = 0; y < 112; y++) {
      int sourceY = cropY + y * cropHeight / 112;
      int base = sourceY * width;
      int outputBase = y * 128;
      for (int x = 0; x < 128; x++) {
        int color = pixels[base + cropX + x * cropWidth / 128];
        // The weights sum to 256, so after the shift the luma stays within 0 to 255.
        int luma = (((color >> 16) & 255) * 77 + ((color >> 8) & 255) * 150 + (color & 255) * 29) >> 8;
        cameraLuma[outputBase + x] = luma;
      }
    }
    hostLuma = cameraLuma;
  }

  private byte[] capture(int tiles)
  {
    if (hostLuma == null) {
      return null;
    }
    int gain = tiles;
    int[] levels = new int[128 * 112];
    for (int index = 0; index < levels.length; index++) {
      // The tile count acts as gain. Example: luma 200 with gain 768 gives 128 + (200 - 128) / 8 =
      // 137.
      int level = 128 + ((hostLuma[index] * gain / 768 - 128) / 8);
      level = clamp(level, 0, 255);
      if ((registers[0x04] & 8) != 0) {
        level = 255 - level;
      }
      levels[index] = level - 128;
    }

    // Bits 5-7 of register 1 become bits 1-3 and bit 7 of register 4 becomes bit 0. Modes not
    // handled below leave the pixel unchanged.
    int imageMode = ((registers[1] & 0xE0) >> 4) | ((registers[4] & 0x80) >> 7);
    int edgeGain = new int[] {2, 3, 4, 5, 8, 12, 16, 20}[(registers[4] >> 4) & 7];
    byte[] tiles8x8 = new byte[128 * 112 / 4];
    for (int y = 0; y < 112; y++) {
      for (int x = 0; x < 128; x++) {
        int center = levels[y * 128 + x];
        int south = levels[Math.min(111, y + 1) * 128 + x];
        int west = levels[y * 128 + Math.max(0, x - 1)];
        int east = levels[y * 128 + Math.min(127, x + 1)];
        int north = levels[Math.max(0, y - 1) * 128 + x];
        if (imageMode == 14) {
          center = clamp(center + ((4 * center - west - east - south - north) * edgeGain / 4), -128, 127);
        } else if (imageMode == 1) {
          center = 0;
        } else if (imageMode == 0 || imageMode == 2) {
          if (imageMode == 2) {
            center = clamp(center + ((2 * center - west - east) * edgeGain / 4), -128, 127);
            int southwest = levels[Math.min(111, y + 1) * 128 + Math.max(0, x - 1)];
            int southeast = levels[Math.min(111, y + 1) * 128 + Math.min(127, x + 1)];
            south = clamp(south + ((2 * south - southwest - southeast) * edgeGain / 4), -128, 127);
          }
          // Bits 1-2 of register 0 choose the output: 0 negates the pixel, 1 keeps it, and 2 or 3
          // subtract the south neighbour.
          int polarity = (registers[0] >> 1) & 3;
          if (polarity == 0) {
            center = -center;
          } else if (polarity != 1) {
            center -= south;
          }
        }

        int level = clamp(center + 128, 0, 255);
        int color;
        // 4x4 dither matrix: three threshold bytes per cell starting at register 6.
        int threshold = 3 * ((y & 3) * 4 + (x & 3));
        // A level below the first threshold gives color 3. Each further threshold it reaches
        // lowers the color, down to 0.
        if (level >= (registers[6 + threshold] & 0xFF)) {
          color = level < (registers[7 + threshold] & 0xFF) ? 2 : level < (registers[8 + threshold] & 0xFF) ? 1 : 0;
        } else {
          color = 3;
        }
        // Example: x=10, y=9 gives tile 17 and byte 274. Bit 5 of byte 274 carries the low color
        // bit and bit 5 of byte 275 the high bit.
        int tileIndex = (y / 8) * 16 + (x / 8);
        int byteIndex = tileIndex * 16 + (y & 7) * 2;
        int bit = 1 << (7 - (x & 7));
        if ((color & 1) != 0) {
          tiles8x8[byteIndex] = (byte) (tiles8x8[byteIndex] | bit);
        }
        if ((color & 2) != 0) {
          tiles8x8[byteIndex + 1] = (byte) (tiles8x8[byteIndex + 1] | bit);
        }
      }
    }
    return tiles8x8;
  }

  private static int clamp(int value, int minimum, int maximum)
  {
    return Math.max(minimum, Math.min(maximum, value));
  }

  private void reset()
  {
    Arrays.fill(registers, (byte) 0);
  }
}
