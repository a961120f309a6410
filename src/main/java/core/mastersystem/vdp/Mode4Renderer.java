/*
 * Draws Mode 4 scanlines into a caller-owned 256-pixel-wide ARGB frame buffer, reading from VRAM,
 * CRAM and register arrays that are shared by reference. renderScanline fills a line with palette
 * entry 0, draws background tiles while recording per-pixel priority flags, then draws up to eight
 * sprites that yield to those flagged pixels. evaluateSpriteStatus scans the whole sprite table
 * for overflow and collision on its own, and caches the result until invalidateSpriteStatus or
 * reset clears it. visibleFrameBuffer crops the Game Gear viewport into a separate array.
 */
package core.mastersystem.vdp;

import core.mastersystem.common.SmsMachine;

import java.util.Arrays;

/** Line renderer for SMS/GG Mode 4 background and sprites. */
final class Mode4Renderer {
    /**
     * Source tile rows wrap modulo 28, so a scrolled row 28 reads name-table row 0.
     */
    private static final int NAME_TABLE_ROWS = 28;

    /**
     * These four arrays are stored as given, so the owner's writes are seen on the next render.
     */
    private final byte[] vram;
    private final byte[] cram;
    private final int[] registers;
    private final int[] frameBuffer;
    /**
     * Set for background pixels whose tile has the priority bit; sprite pixels are not drawn
     * there. clearScanline resets it one line at a time.
     */
    private final boolean[] backgroundPriority = new boolean[256 * 192];
    /**
     * Scratch sprite counts per line, used only by evaluateSpriteStatus.
     */
    private final int[] lineCounts = new int[192];
    /**
     * Scratch map of opaque sprite pixels already claimed, used to detect collisions.
     */
    private final boolean[] occupiedPixels = new boolean[256 * 192];
    /**
     * Fixed 160x144 crop target; the machine's visible width times height must fit in it.
     */
    private final int[] gameGearFrameBuffer = new int[160 * 144];
    /**
     * null means stale; the next evaluateSpriteStatus recomputes it.
     */
    private SpriteStatus cachedStatus;

    Mode4Renderer(byte[] vram, byte[] cram, int[] registers, int[] frameBuffer) {
        this.vram = vram;
        this.cram = cram;
        this.registers = registers;
        this.frameBuffer = frameBuffer;
    }

    /**
     * Must be called after sprite-related VRAM or register changes; otherwise evaluateSpriteStatus
     * returns the old result.
     */
    void invalidateSpriteStatus() {
        cachedStatus = null;
    }

    void reset() {
        invalidateSpriteStatus();
        Arrays.fill(backgroundPriority, false);
        Arrays.fill(gameGearFrameBuffer, 0xFF000000);
    }

    /**
     * line must be 0-191, because the buffers hold 192 rows of 256 pixels.
     */
    void renderScanline(int line, SmsMachine machine, boolean displayEnabled, int verticalScroll) {
        clearScanline(line, machine);
        if (!displayEnabled) {
            return;
        }
        renderBackgroundLine(line, machine, verticalScroll);
        renderSpritesLine(line, machine);
        // Outside Game Gear, register 0 bit 5 repaints columns 0-7 with palette entry 0 after
        // sprites are drawn.
        if (machine != SmsMachine.GAME_GEAR && (registers[0] & 0x20) != 0) {
            int color = paletteColor(machine, 0);
            int row = line * 256;
            for (int column = 0; column < 8; column++) {
                frameBuffer[row + column] = color;
            }
        }
    }

    void clearScanline(int line, SmsMachine machine) {
        int color = paletteColor(machine, 0);
        int start = line * 256;
        Arrays.fill(frameBuffer, start, start + 256, color);
        // Priority flags are reset too, so last frame's tiles cannot block sprites on this line.
        Arrays.fill(backgroundPriority, start, start + 256, false);
    }

    SpriteStatus evaluateSpriteStatus() {
        if (cachedStatus != null) {
            return cachedStatus;
        }
        // Register 5 bits 1-6 shifted left by 7 give the table base; for example 0x7E gives
        // 0x3F00. Y bytes sit at base+n, and the X/tile pairs at base+0x80+2n.
        int spriteBase = (registers[5] & 0x7E) << 7;
        boolean twoHeight = (registers[1] & 0x02) != 0;
        int height = twoHeight ? 16 : 8;
        boolean overflow = false;
        boolean collision = false;
        Arrays.fill(lineCounts, 0);
        Arrays.fill(occupiedPixels, false);
        for (int sprite = 0; sprite < 64; sprite++) {
            int y = vram[(spriteBase + sprite) & 0x3FFF] & 0xFF;
            // A Y of 0xD0 ends the sprite list, and no later entries are examined.
            if (y == 0xD0) {
                break;
            }
            int attributeAddress = spriteBase + 0x80 + sprite * 2;
            int x = vram[attributeAddress & 0x3FFF] & 0xFF;
            int tile = vram[(attributeAddress + 1) & 0x3FFF] & 0xFF;
            int screenY = spriteScreenY(y);
            for (int rowOffset = 0; rowOffset < height; rowOffset++) {
                int line = screenY + rowOffset;
                if (line < 0 || line >= 192) {
                    continue;
                }
                // Sprites beyond the eighth on a line set overflow but still take part in
                // collision checks. Rendering, by contrast, drops them.
                if (++lineCounts[line] > 8) {
                    overflow = true;
                }
                int patternTile = spriteTile(tile, twoHeight, rowOffset);
                int patternRow = rowOffset & 7;
                for (int column = 0; column < 8; column++) {
                    int screenX = x + column;
                    // Column 0 reads bit 7, so the leftmost pixel is each pattern byte's most
                    // significant bit.
                    if (screenX < 0 || screenX >= 256 || patternPixel(patternTile, 7 - column, patternRow) == 0) {
                        continue;
                    }
                    int pixelIndex = line * 256 + screenX;
                    if (occupiedPixels[pixelIndex]) {
                        collision = true;
                    } else {
                        occupiedPixels[pixelIndex] = true;
                    }
                }
            }
        }
        cachedStatus = new SpriteStatus(overflow, collision);
        return cachedStatus;
    }

    int[] visibleFrameBuffer(SmsMachine machine) {
        if (machine != SmsMachine.GAME_GEAR) {
            return frameBuffer;
        }
        int width = machine.visibleWidth();
        int height = machine.visibleHeight();
        int x = machine.viewportX();
        int y = machine.viewportY();
        for (int row = 0; row < height; row++) {
            // Row r copies width pixels starting at (viewportY+r)*256+viewportX.
            System.arraycopy(frameBuffer, (y + row) * 256 + x, gameGearFrameBuffer, row * width, width);
        }
        return gameGearFrameBuffer;
    }

    private void renderBackgroundLine(int line, SmsMachine machine, int verticalScroll) {
        // Register 2 bits 1-3 shifted left by 10 select the name table; for example 0x0E gives
        // 0x3800.
        int nameTable = (registers[2] & 0x0E) << 10;
        int horizontalScroll = registers[8] & 0xFF;
        boolean lockTopRows = (registers[0] & 0x40) != 0;
        if (lockTopRows && line < 16) {
            horizontalScroll = 0;
        }
        boolean lockRightColumns = (registers[0] & 0x80) != 0;
        // Fine scroll pushes pixels right by scroll&7, and coarse scroll picks the first column.
        // For example, scroll 0x13 gives tileOffset 3 and startColumn 30, so screen pixel 3 shows
        // column 30, pixel 0.
        int tileOffset = horizontalScroll & 7;
        int startColumn = 32 - ((horizontalScroll >>> 3) & 31);

        for (int screenX = 0; screenX < 256; screenX++) {
            // With register 0 bit 7 set, columns 192-255 ignore vertical scroll.
            int scroll = lockRightColumns && screenX >= 192 ? 0 : verticalScroll;
            int sourceY = line + scroll;
            int row = (sourceY >>> 3) % NAME_TABLE_ROWS;
            int pixelY = sourceY & 7;
            // The first tileOffset pixels keep the backdrop colour from clearScanline.
            if (screenX < tileOffset) {
                continue;
            }
            int sourceX = screenX - tileOffset;
            int column = (startColumn + (sourceX >>> 3)) & 31;
            // Each name-table entry is two bytes: the low byte, then the attribute byte.
            int address = (nameTable + (row * 32 + column) * 2) & 0x3FFF;
            int low = vram[address] & 0xFF;
            int high = vram[(address + 1) & 0x3FFF] & 0xFF;
            // The tile index has nine bits, taking bit 0 of the attribute byte as bit 8.
            int tile = low | ((high & 0x01) << 8);
            int pixelX = sourceX & 7;
            // With bit 1 clear, x is inverted so the leftmost pixel reads bit 7; with it set, the
            // tile is mirrored horizontally.
            if ((high & 0x02) == 0) {
                pixelX = 7 - pixelX;
            }
            // Bit 2 flips the tile vertically.
            if ((high & 0x04) != 0) {
                pixelY = 7 - pixelY;
            }
            int color = patternPixel(tile, pixelX, pixelY);
            // Colour 0 is transparent: the backdrop stays and no priority flag is set.
            if (color == 0) {
                continue;
            }
            // Bit 3 selects palette entries 16-31 instead of 0-15.
            int paletteBase = (high & 0x08) != 0 ? 16 : 0;
            int index = line * 256 + screenX;
            frameBuffer[index] = paletteColor(machine, paletteBase + color);
            if ((high & 0x10) != 0) {
                backgroundPriority[index] = true;
            }
        }
    }

    /**
     * Sprites are drawn in table order, so a later sprite overwrites an earlier one where both are
     * opaque.
     */
    private void renderSpritesLine(int line, SmsMachine machine) {
        int spriteBase = (registers[5] & 0x7E) << 7;
        boolean twoHeight = (registers[1] & 0x02) != 0;
        int height = twoHeight ? 16 : 8;
        // Register 0 bit 3 draws every sprite 8 pixels further left.
        boolean shifted = (registers[0] & 0x08) != 0;
        int lineSpriteCount = 0;
        for (int sprite = 0; sprite < 64; sprite++) {
            int y = vram[(spriteBase + sprite) & 0x3FFF] & 0xFF;
            if (y == 0xD0) {
                break;
            }
            int attributeAddress = spriteBase + 0x80 + sprite * 2;
            int x = vram[attributeAddress & 0x3FFF] & 0xFF;
            int tile = vram[(attributeAddress + 1) & 0x3FFF] & 0xFF;
            int spriteLine = line - spriteScreenY(y);
            if (spriteLine < 0 || spriteLine >= height) {
                continue;
            }
            lineSpriteCount++;
            // The ninth sprite touching this line ends the scan, and it and all later sprites are
            // dropped.
            if (lineSpriteCount > 8) {
                break;
            }
            int patternTile = spriteTile(tile, twoHeight, spriteLine);
            int patternRow = spriteLine & 7;
            int drawX = shifted ? x - 8 : x;
            for (int column = 0; column < 8; column++) {
                int screenX = drawX + column;
                if (screenX < 0 || screenX >= 256) {
                    continue;
                }
                int color = patternPixel(patternTile, 7 - column, patternRow);
                if (color == 0) {
                    continue;
                }
                int index = line * 256 + screenX;
                if (!backgroundPriority[index]) {
                    // Sprites always use palette entries 16-31.
                    frameBuffer[index] = paletteColor(machine, 16 + color);
                }
            }
        }
    }

    private int patternPixel(int tile, int pixelX, int pixelY) {
        // A tile is 32 bytes: four bitplane bytes per row. Bit pixelX of plane n becomes colour
        // bit n, giving 0-15. For example, tile 1, row 2 reads bytes 0x28-0x2B.
        int base = (tile * 32 + pixelY * 4) & 0x3FFF;
        int bit = 1 << pixelX;
        int color = 0;
        if ((vram[base] & bit) != 0) color |= 0x01;
        if ((vram[(base + 1) & 0x3FFF] & bit) != 0) color |= 0x02;
        if ((vram[(base + 2) & 0x3FFF] & bit) != 0) color |= 0x04;
        if ((vram[(base + 3) & 0x3FFF] & bit) != 0) color |= 0x08;
        return color;
    }

    private int spriteTile(int tile, boolean twoHeight, int spriteLine) {
        if (twoHeight) {
            // In 8x16 mode bit 0 is cleared and rows 8-15 use the next tile; for example, tile 5
            // at row 10 gives 4+1=5.
            tile = (tile & 0xFE) + (spriteLine >>> 3);
        }
        // Register 6 bit 2 moves sprite patterns to tiles 256-511.
        if ((registers[6] & 0x04) != 0) {
            tile |= 0x100;
        }
        return tile;
    }

    private int paletteColor(SmsMachine machine, int index) {
        if (machine.usesGameGearPalette()) {
            // Game Gear colours are 12-bit little-endian words of two CRAM bytes. Each 4-bit
            // channel is scaled by 0x11, so 0xF becomes 0xFF.
            int address = (index & 0x1F) << 1;
            int value = (cram[address] & 0xFF) | ((cram[(address + 1) & 0x3F] & 0xFF) << 8);
            int red = (value & 0x0F) * 0x11;
            int green = ((value >>> 4) & 0x0F) * 0x11;
            int blue = ((value >>> 8) & 0x0F) * 0x11;
            return 0xFF000000 | (red << 16) | (green << 8) | blue;
        }
        // Master System colours are six bits, two bits per channel, scaled by 85 so that 3 becomes
        // 255.
        int value = cram[index & 0x1F] & 0x3F;
        int red = (value & 0x03) * 85;
        int green = ((value >>> 2) & 0x03) * 85;
        int blue = ((value >>> 4) & 0x03) * 85;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private int spriteScreenY(int rawY) {
        // Sprites appear one line below their Y byte, and results from 0xE0 up wrap negative. For
        // example, 0xF0 becomes 0xF1-0x100 = -15, so the sprite starts above the screen.
        int y = rawY & 0xFF;
        y++;
        if (y >= 0xE0) {
            y -= 0x100;
        }
        return y;
    }

    /**
     * Immutable result of evaluateSpriteStatus, shared through the cache.
     */
    static final class SpriteStatus {
        final boolean overflow;
        final boolean collision;

        SpriteStatus(boolean overflow, boolean collision) {
            this.overflow = overflow;
            this.collision = collision;
        }
    }
}
