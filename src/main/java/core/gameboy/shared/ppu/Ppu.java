package core.gameboy.shared.ppu;

import core.gameboy.gbc.CgbPaletteColorizer;
import core.gameboy.gbc.ColorPaletteRam;
import core.gameboy.gbc.VramBankController;
import core.gameboy.shared.HardwareMode;

import java.io.Serializable;
import java.util.Arrays;

public final class Ppu implements Serializable {
    public static final int WIDTH = 160;
    public static final int HEIGHT = 144;
    private static final long serialVersionUID = 1L;
    /**
     * Four ARGB shades from lightest to darkest, indexed by the 2-bit shade a DMG palette register
     * yields.
     */
    private static final int[] DMG = {
            0xFFFFFFFF, 0xFFAAAAAA, 0xFF555555, 0xFF000000
    };

    /**
     * Tile maps and tile data for bank 0; bank 1 is always fetched through vramBanks.bankData(1).
     */
    private final byte[] vram;
    private final byte[] oam;
    /**
     * Register file indexed by offset from 0xFF00, so 0x40 is LCDC, 0x41 STAT and 0x44 LY.
     */
    private final byte[] io;
    private final HardwareMode hardwareMode;
    private final VramBankController vramBanks;
    private final CgbPaletteColorizer cgbPaletteColorizer;
    private final int[] frameBuffer = new int[WIDTH * HEIGHT];
    /**
     * Raw background or window colour index 0 to 3 per column of the current line, read by the
     * sprite pass to resolve priority.
     */
    private final int[] bgIndex = new int[WIDTH];
    /**
     * Per-column CGB attribute bit 7 of the background or window tile, cleared whenever LCDC bit 0
     * is off.
     */
    private final boolean[] bgPriority = new boolean[WIDTH];
    /**
     * OAM indices of up to ten sprites selected for the line, in drawing order, with their raw X
     * values kept in step in spriteX.
     */
    private final int[] spriteOrder = new int[10];
    private final int[] spriteX = new int[10];
    /**
     * Marks columns already taken by an opaque sprite pixel so sprites drawn earlier in
     * spriteOrder win.
     */
    private final boolean[] spritePixelDrawn = new boolean[WIDTH];
    /**
     * -1 forces a recount; after deserialization the height is 0, which never equals 8 or 16, so
     * the cache also misses.
     */
    private transient int cachedSpriteLine = -1;
    private transient int cachedSpriteHeight;
    private transient int cachedSpritePenalty;
    /**
     * Position within the current line, 0 to 455.
     */
    private int dot;
    /**
     * Last level of the combined STAT signal, kept for edge detection.
     */
    private boolean statLine;
    /**
     * Dots left during which a DMG STAT write makes every STAT source count as enabled.
     */
    private int statWritePulseDots;
    private boolean lcdStartupLine;
    private int windowLine;

    public Ppu(byte[] vram, byte[] oam, byte[] io, HardwareMode hardwareMode,
            VramBankController vramBanks, ColorPaletteRam palette) {
        this.vram = vram;
        this.oam = oam;
        this.io = io;
        this.hardwareMode = hardwareMode;
        this.vramBanks = vramBanks;
        this.cgbPaletteColorizer = new CgbPaletteColorizer(palette);
        // Starts white so a frame read before any line is drawn is blank.
        Arrays.fill(frameBuffer, DMG[0]);
    }

    public int tick(int cycles) {
        if ((readRegister(0x40) & 0x80) == 0) {
            dot = 0;
            windowLine = 0;
            io[0x44] = 0;
            setMode(0);
            return 0;
        }

        int interrupts = 0;
        for (int cycle = 0; cycle < cycles; cycle++) {
            dot++;
            if (dot >= 456) {
                dot = 0;
                // Lines run 0 to 153; the wrap to 0 also restarts the window row counter.
                int ly = (readRegister(0x44) + 1) & 0xFF;
                if (ly > 153) {
                    ly = 0;
                    windowLine = 0;
                }
                io[0x44] = (byte) ly;
                if (ly != 0) {
                    lcdStartupLine = false;
                }
                updateCoincidence();
                if (ly == 144) {
                    interrupts |= 0x01;
                }
            }
            // The real end of mode 3 only matters on visible lines after dot 80; elsewhere
            // updateMode picks mode 1 or 2 before comparing against it, so 252 is never decisive.
            int mode3End = readRegister(0x44) < HEIGHT && dot >= 80 ? mode3End() : 252;
            interrupts |= updateMode(mode3End);
            if (statWritePulseDots != 0) {
                statWritePulseDots--;
            }
            interrupts |= updateStatLine();
            int ly = readRegister(0x44);
            // Next dot at which the mode can change: 80, then mode3End, then the line end.
            int nextEvent = ly < HEIGHT
                    ? dot < 80 ? 80 : dot < mode3End ? mode3End : 456
                    : 456;
            int remainingThisCall = cycles - cycle - 1;
            // Jumps to one dot before that boundary so the loop runs per event, not per dot; e.g.
            // with dot 1 after increment and 99 cycles left, skip is min(99, 80-1-1) = 78, so the
            // next iteration lands exactly on dot 80. No skipping while a STAT write pulse counts
            // down, since it decrements per dot.
            int skip = statWritePulseDots != 0
                    ? 0
                    : Math.min(remainingThisCall, nextEvent - dot - 1);
            dot += skip;
            cycle += skip;
        }
        return interrupts;
    }

    public int writeLcdc(int value) {
        boolean before = (readRegister(0x40) & 0x80) != 0;
        io[0x40] = (byte) value;
        boolean after = (value & 0x80) != 0;
        // Switching off resets the line state, drops the STAT level so no edge is carried over,
        // and blanks the screen.
        if (before && !after) {
            dot = 0;
            windowLine = 0;
            io[0x44] = 0;
            lcdStartupLine = false;
            statLine = false;
            statWritePulseDots = 0;
            setMode(0);
            Arrays.fill(frameBuffer, DMG[0]);
        } else if (!before && after) {
            dot = 0;
            windowLine = 0;
            io[0x44] = 0;
            lcdStartupLine = true;
            updateCoincidence();
            updateMode();
            return updateStatLine();
        }
        return 0;
    }

    public int writeStat(int value) {
        // Only bits 3 to 7 are writable; mode and coincidence bits stay as the PPU set them.
        io[0x41] = (byte) ((value & 0xF8) | (io[0x41] & 0x07));
        if (hardwareMode == HardwareMode.DMG && (readRegister(0x40) & 0x80) != 0) {
            statWritePulseDots = 4;
        }
        return updateStatLine();
    }

    public int writeLyc(int value) {
        io[0x45] = (byte) value;
        // While the LCD is off the coincidence flag is not refreshed, so it updates on the next
        // turn-on or line change.
        if ((readRegister(0x40) & 0x80) == 0) {
            return 0;
        }
        updateCoincidence();
        return updateStatLine();
    }

    public boolean canAccessVram() {
        // Access is decided from the mode bits last written to STAT.
        return getMode() != 3;
    }

    public boolean canAccessOam() {
        int mode = getMode();
        return mode != 2 && mode != 3;
    }

    /**
     * Returns a copy so callers never see the buffer change under them.
     */
    public int[] getFrameBuffer() {
        if ((readRegister(0x40) & 0x80) == 0) {
            Arrays.fill(frameBuffer, DMG[0]);
        }
        return Arrays.copyOf(frameBuffer, frameBuffer.length);
    }

    public void copyFrameBufferTo(int[] target) {
        // A null or too short target is ignored without copying anything.
        if (target == null || target.length < frameBuffer.length) {
            return;
        }
        if ((readRegister(0x40) & 0x80) == 0) {
            Arrays.fill(frameBuffer, DMG[0]);
        }
        System.arraycopy(frameBuffer, 0, target, 0, frameBuffer.length);
    }

    public int getDot() {
        return dot;
    }

    /**
     * Must be called after OAM changes, or mode 3 lengths keep using a stale sprite count.
     */
    public void invalidateOam() {
        cachedSpriteLine = -1;
    }

    public int readLy() {
        return readRegister(0x44);
    }

    public int readMode() {
        return getMode();
    }

    public int readRawLy() {
        return readRegister(0x44);
    }

    private int updateMode() {
        return updateMode(mode3End());
    }

    /**
     * Always returns 0; interrupts come from updateStatLine. A line is drawn only on the change
     * from mode 3 to mode 0, which the startup line also goes through because it runs 0, 3, 0.
     */
    private int updateMode(int mode3End) {
        int ly = readRegister(0x44);
        int newMode;
        if (ly >= HEIGHT) {
            newMode = 1;
        } else if (lcdStartupLine && ly == 0) {
            newMode = dot >= 80 && dot < mode3End ? 3 : 0;
        } else if (dot < 80) {
            newMode = 2;
        } else if (dot < mode3End) {
            newMode = 3;
        } else {
            newMode = 0;
        }
        if (newMode != getMode()) {
            if (getMode() == 3 && newMode == 0 && ly < HEIGHT) {
                renderScanline(ly);
            }
            setMode(newMode);
        }
        return 0;
    }

    private void renderScanline(int ly) {
        int lcdc = readRegister(0x40);
        // On DMG, LCDC bit 0 clear blanks background and window to colour 0 so any sprite pixel
        // shows; on CGB the background is still drawn and the bit only removes background
        // priority.
        if (hardwareMode == HardwareMode.CGB || (lcdc & 0x01) != 0) {
            if (hardwareMode == HardwareMode.CGB) {
                renderBackgroundLineCgb(lcdc, ly, bgIndex, bgPriority);
                if ((lcdc & 0x01) == 0) {
                    Arrays.fill(bgPriority, false);
                }
            } else {
                renderBackgroundLineDmg(lcdc, ly, bgIndex);
                Arrays.fill(bgPriority, false);
            }
        } else {
            Arrays.fill(bgIndex, 0);
            Arrays.fill(bgPriority, false);
            for (int x = 0; x < WIDTH; x++) {
                frameBuffer[ly * WIDTH + x] = DMG[0];
            }
        }
        // DMG needs bit 0 as well as bit 5 for the window; CGB needs bit 5 only.
        boolean windowEnabled = hardwareMode == HardwareMode.CGB
                ? (lcdc & 0x20) != 0
                : (lcdc & 0x21) == 0x21;
        if (windowEnabled) {
            if (hardwareMode == HardwareMode.CGB) {
                renderWindowLineCgb(lcdc, ly, bgIndex, bgPriority);
                if ((lcdc & 0x01) == 0) {
                    Arrays.fill(bgPriority, false);
                }
            } else {
                renderWindowLineDmg(lcdc, ly, bgIndex);
            }
        }
        if ((lcdc & 0x02) != 0) {
            renderSpriteLine(lcdc, ly, bgIndex);
        }
    }

    private void renderBackgroundLineDmg(int lcdc, int ly, int[] bgIndex) {
        // Map offsets are relative to the start of VRAM; the 256-pixel map wraps, e.g. SCX 250 and
        // x 10 give px 4.
        int map = (lcdc & 0x08) != 0 ? 0x1C00 : 0x1800;
        int scrollY = readRegister(0x42);
        int scrollX = readRegister(0x43);
        int palette = readRegister(0x47);
        int y = (ly + scrollY) & 0xFF;
        for (int x = 0; x < WIDTH; x++) {
            int px = (x + scrollX) & 0xFF;
            int color = dmgTileColor(lcdc, map, px, y);
            bgIndex[x] = color;
            // Each colour index selects two bits of BGP, e.g. index 2 reads bits 4 and 5.
            frameBuffer[ly * WIDTH + x] = DMG[(palette >> (color * 2)) & 0x03];
        }
    }

    private void renderBackgroundLineCgb(int lcdc, int ly, int[] bgIndex, boolean[] bgPriority) {
        int map = (lcdc & 0x08) != 0 ? 0x1C00 : 0x1800;
        int scrollY = readRegister(0x42);
        int scrollX = readRegister(0x43);
        int y = (ly + scrollY) & 0xFF;
        for (int x = 0; x < WIDTH; x++) {
            int px = (x + scrollX) & 0xFF;
            int tileIndex = ((y >> 3) & 31) * 32 + ((px >> 3) & 31);
            int tileNumber = vram[map + tileIndex] & 0xFF;
            // The attribute byte lies in bank 1 at the same map offset: bits 0 to 2 palette, bit 3
            // tile bank, bit 5 X flip, bit 6 Y flip, bit 7 priority.
            int attr = vramBanks.bankData(1)[map + tileIndex] & 0xFF;
            int pixelX = px & 7;
            if ((attr & 0x20) != 0) {
                pixelX = 7 - pixelX;
            }
            int pixelY = y;
            if ((attr & 0x40) != 0) {
                pixelY = 7 - (pixelY & 7);
            }
            int vramBank = (attr >> 3) & 1;
            int color = cgbTileColor(lcdc, tileNumber, vramBank, pixelX, pixelY & 7);
            bgIndex[x] = color;
            bgPriority[x] = (attr & 0x80) != 0;
            frameBuffer[ly * WIDTH + x] = cgbPaletteColorizer.backgroundColorArgb(attr & 0x07, color);
        }
    }

    private void renderWindowLineDmg(int lcdc, int ly, int[] bgIndex) {
        int wy = readRegister(0x4A);
        // WX is stored with a 7-pixel offset, so WX 7 places the window at column 0.
        int wx = readRegister(0x4B) - 7;
        if (ly < wy || wx >= WIDTH || wx < -7) {
            return;
        }
        int map = (lcdc & 0x40) != 0 ? 0x1C00 : 0x1800;
        int palette = readRegister(0x47);
        for (int x = Math.max(0, wx); x < WIDTH; x++) {
            // The window samples its own row counter, not LY, and starts at map column 0 whatever
            // the scroll.
            int color = dmgTileColor(lcdc, map, x - wx, windowLine);
            bgIndex[x] = color;
            frameBuffer[ly * WIDTH + x] = DMG[(palette >> (color * 2)) & 0x03];
        }
        // Advances only after the window was drawn on this line, so rows skipped by WY or WX do
        // not consume window rows.
        windowLine++;
    }

    private void renderWindowLineCgb(int lcdc, int ly, int[] bgIndex, boolean[] bgPriority) {
        int wy = readRegister(0x4A);
        int wx = readRegister(0x4B) - 7;
        if (ly < wy || wx >= WIDTH || wx < -7) {
            return;
        }
        int map = (lcdc & 0x40) != 0 ? 0x1C00 : 0x1800;
        for (int x = Math.max(0, wx); x < WIDTH; x++) {
            int sourceX = x - wx;
            int tileIndex = ((windowLine >> 3) & 31) * 32 + ((sourceX >> 3) & 31);
            int tileNumber = vram[map + tileIndex] & 0xFF;
            int attr = vramBanks.bankData(1)[map + tileIndex] & 0xFF;
            int pixelX = sourceX & 7;
            if ((attr & 0x20) != 0) {
                pixelX = 7 - pixelX;
            }
            int pixelY = windowLine & 7;
            if ((attr & 0x40) != 0) {
                pixelY = 7 - pixelY;
            }
            int vramBank = (attr >> 3) & 1;
            int color = cgbTileColor(lcdc, tileNumber, vramBank, pixelX, pixelY);
            bgIndex[x] = color;
            bgPriority[x] = (attr & 0x80) != 0;
            frameBuffer[ly * WIDTH + x] = cgbPaletteColorizer.backgroundColorArgb(attr & 0x07, color);
        }
        windowLine++;
    }

    private int dmgTileColor(int lcdc, int map, int x, int y) {
        int tileMapIndex = map + ((y >> 3) & 31) * 32 + ((x >> 3) & 31);
        int tileNumber = vram[tileMapIndex] & 0xFF;
        return cgbTileColor(lcdc, tileNumber, 0, x & 7, y & 7);
    }

    private int cgbTileColor(int lcdc, int tileNumber, int vramBank, int x, int y) {
        // With LCDC bit 4 set tiles 0 to 255 start at offset 0; otherwise the number is signed
        // around 0x1000, e.g. 0xFF gives 0x1000 - 16 = 0x0FF0.
        int tileDataBase = (lcdc & 0x10) != 0
                ? tileNumber * 16
                : 0x1000 + ((byte) tileNumber * 16);
        return readTilePixel(vramBank, tileDataBase, x, y);
    }

    private void renderSpriteLine(int lcdc, int ly, int[] bgIndex) {
        int spriteHeight = (lcdc & 0x04) != 0 ? 16 : 8;
        int count = 0;
        // OAM is scanned in index order and only the first ten sprites covering the line are kept;
        // Y is stored plus 16.
        for (int index = 0; index < 40 && count < 10; index++) {
            int oamOffset = index * 4;
            int spriteY = (oam[oamOffset] & 0xFF) - 16;
            if (ly >= spriteY && ly < spriteY + spriteHeight) {
                spriteOrder[count] = index;
                spriteX[count] = oam[oamOffset + 1] & 0xFF;
                count++;
            }
        }
        // DMG draws by lowest X first, ties by lower OAM index; CGB keeps OAM order.
        if (hardwareMode != HardwareMode.CGB) {
            sortSpritesByDmgPriority(spriteOrder, spriteX, count);
        }
        Arrays.fill(spritePixelDrawn, false);
        for (int draw = 0; draw < count; draw++) {
            int oamOffset = spriteOrder[draw] * 4;
            int spriteY = (oam[oamOffset] & 0xFF) - 16;
            // X is stored plus 8; this local shadows the spriteX array, which holds the raw
            // values.
            int spriteX = (oam[oamOffset + 1] & 0xFF) - 8;
            int tile = oam[oamOffset + 2] & 0xFF;
            int attr = oam[oamOffset + 3] & 0xFF;
            int row = ly - spriteY;
            if ((attr & 0x40) != 0) {
                row = spriteHeight - 1 - row;
            }
            if (spriteHeight == 16) {
                // In 8x16 mode the tile pair starts at an even number, and rows 8 to 15 read into
                // the next tile: row 10 reads offset tile*16 + 20.
                tile &= 0xFE;
            }
            // DMG uses OBP1 when attribute bit 4 is set, else OBP0; sprites always use unsigned
            // tile addressing from offset 0.
            int palette = readRegister((attr & 0x10) != 0 ? 0x49 : 0x48);
            for (int px = 0; px < 8; px++) {
                int screenX = spriteX + px;
                if (screenX < 0 || screenX >= WIDTH || spritePixelDrawn[screenX]) {
                    continue;
                }
                int tileX = (attr & 0x20) != 0 ? 7 - px : px;
                int vramBank = hardwareMode == HardwareMode.CGB ? (attr >> 3) & 1 : 0;
                int colorIndex = readTilePixel(vramBank, tile * 16, tileX, row);
                // Colour 0 is transparent and leaves the column free for a later sprite.
                if (colorIndex == 0) {
                    continue;
                }
                spritePixelDrawn[screenX] = true;
                if (hardwareMode == HardwareMode.CGB) {
                    // On CGB the sprite shows unless either the background tile or the sprite asks
                    // for background priority, but background colour 0 always lets it through.
                    if ((!bgPriority[screenX] && (attr & 0x80) == 0) || bgIndex[screenX] == 0) {
                        frameBuffer[ly * WIDTH + screenX] = cgbPaletteColorizer.objectColorArgb(
                                attr & 0x07, colorIndex);
                    }
                } else if ((attr & 0x80) == 0 || bgIndex[screenX] == 0) {
                    frameBuffer[ly * WIDTH + screenX] = DMG[(palette >> (colorIndex * 2)) & 0x03];
                }
            }
        }
    }

    /**
     * Stable insertion sort keyed by X then OAM index, moving both arrays together; at most ten
     * entries.
     */
    private void sortSpritesByDmgPriority(int[] order, int[] xs, int count) {
        for (int i = 1; i < count; i++) {
            int orderValue = order[i];
            int xValue = xs[i];
            int j = i - 1;
            while (j >= 0 && (xs[j] > xValue || xs[j] == xValue && order[j] > orderValue)) {
                order[j + 1] = order[j];
                xs[j + 1] = xs[j];
                j--;
            }
            order[j + 1] = orderValue;
            xs[j + 1] = xValue;
        }
    }

    private int readTilePixel(int vramBank, int tileDataBase, int x, int y) {
        // Each tile row is two bytes, low plane then high plane; the mask keeps offsets inside the
        // 8 KiB bank.
        int tileDataOffset = (tileDataBase + y * 2) & 0x1FFF;
        byte[] source = vramBank == 0 ? vram : vramBanks.bankData(1);
        int lo = source[tileDataOffset] & 0xFF;
        int hi = source[(tileDataOffset + 1) & 0x1FFF] & 0xFF;
        int bit = 7 - x;
        // Bit 7 is the leftmost pixel; e.g. x 0 with lo 0x80 and hi 0x00 gives colour 1.
        return (((hi >> bit) & 1) << 1) | ((lo >> bit) & 1);
    }

    // Offset is relative to the start of the I/O register area (0xFF00).
    private int readRegister(int offset) {
        return io[offset] & 0xFF;
    }

    private void updateCoincidence() {
        setCoincidence(readRegister(0x44) == readRegister(0x45));
    }

    private int updateStatLine() {
        boolean signal = statSignal();
        // Only a change from low to high raises 0x02; a signal that stays high fires once.
        boolean rising = signal && !statLine;
        statLine = signal;
        return rising ? 0x02 : 0;
    }

    private boolean statSignal() {
        if ((readRegister(0x40) & 0x80) == 0) {
            return false;
        }
        int stat = readRegister(0x41);
        if (statWritePulseDots != 0) {
            // During a DMG STAT write pulse all four source enables count as set.
            stat |= 0x78;
        }
        int mode = getMode();
        // Sources are LYC match (bit 6 with flag bit 2), mode 2 (bit 5), mode 1 (bit 4) and mode 0
        // (bit 3), ORed into one line.
        return (stat & 0x40) != 0 && (stat & 0x04) != 0
                || (stat & 0x20) != 0 && mode == 2
                || (stat & 0x10) != 0 && mode == 1
                || (stat & 0x08) != 0 && mode == 0;
    }

    private int getMode() {
        return readRegister(0x41) & 0x03;
    }

    private int mode3End() {
        int scrollX = readRegister(0x43) & 7;
        // Fine scroll lengthens mode 3: SCX&7 of 0 adds 0, 1 to 4 adds 4, 5 to 7 adds 8; e.g. SCX
        // 3 with two sprites gives 252 + 4 + 12 = 268.
        int bgScrollPenalty = scrollX == 0 ? 0 : scrollX <= 4 ? 4 : 8;
        return 252 + bgScrollPenalty + spriteMode3Penalty(readRegister(0x44));
    }

    private int spriteMode3Penalty(int line) {
        if ((readRegister(0x40) & 0x02) == 0 || line >= HEIGHT) {
            return 0;
        }
        int spriteHeight = (readRegister(0x40) & 0x04) != 0 ? 16 : 8;
        // Cached per line and sprite height, since mode3End is asked for on every event of a line.
        if (cachedSpriteLine == line && cachedSpriteHeight == spriteHeight) {
            return cachedSpritePenalty;
        }
        int count = 0;
        // Counts the same first-ten sprites the renderer would select, 6 dots each.
        for (int index = 0; index < 40 && count < 10; index++) {
            int spriteY = (oam[index * 4] & 0xFF) - 16;
            if (line >= spriteY && line < spriteY + spriteHeight) {
                count++;
            }
        }
        cachedSpriteLine = line;
        cachedSpriteHeight = spriteHeight;
        cachedSpritePenalty = count * 6;
        return cachedSpritePenalty;
    }

    private void setMode(int mode) {
        // Replaces only the two mode bits of STAT.
        io[0x41] = (byte) ((readRegister(0x41) & 0xFC) | (mode & 0x03));
    }

    private void setCoincidence(boolean coincidence) {
        int stat = readRegister(0x41);
        // Bit 2 of STAT is the LY equals LYC flag.
        io[0x41] = (byte) (coincidence ? stat | 0x04 : stat & ~0x04);
    }
}
