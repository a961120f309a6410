/*
 * Emulates the handheld's video chip as a 16 KB byte array that the CPU reads and writes through
 * read8, write8 and write16, and turns that memory into a 160x152 ARGB image one line at a time.
 * The caller drives timing: beginFrameTiming at the start of a frame, setFrameCycle as CPU time
 * passes so the raster and status registers read back the current position, captureLineState for
 * each finished visible line, then endFrame to count the frame and latch whether anything was
 * drawn. All drawing shares the per-line lineColor scratch array and the sprite position arrays,
 * which renderLine refills before use. saveState and loadState serialise memory, image and
 * counters in one fixed order.
 */
package core.neogeopocket.shared.video;

import core.neogeopocket.shared.HardwareMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * K1GE (Neo Geo Pocket) and K2GE (Neo Geo Pocket Color) graphics chip, mapped at 0x8000-0xBFFF.
 *
 * <p>Layout: registers 0x8000-0x8035, monochrome palettes 0x8100-0x8118, colour palette RAM
 * 0x8200-0x83FF (12-bit 0BGR words), mode register 0x87E2, 64 sprites at 0x8800 (4 bytes each)
 * with colour palette codes at 0x8C00, scroll plane maps at 0x9000 and 0x9800 (32x32 entries of
 * 2 bytes) and 512 characters of 8x8 2-bit pixels at 0xA000.
 *
 * <p>Each visible line is drawn when the clock reports it finished, with the registers as they
 * stand then, so changes made from the horizontal blank interrupt show on the following lines.
 * Drawing order, back to front: background colour, sprites of priority 1, the rear scroll plane,
 * sprites of priority 2, the front plane, sprites of priority 3, then the outside-window colour
 * and the optional negative.
 */
public final class VideoUnit {
    public static final int WIDTH = 160;
    public static final int HEIGHT = 152;
    private static final int BASE = 0x8000;
    private static final int SIZE = 0x4000;
    private static final int LINES_PER_FRAME = 199;
    private static final int CYCLES_PER_FRAME = 102_400;
    private static final int STATE_MAGIC = 0x4B324745; // K2GE
    private static final int STATE_VERSION = 1;

    private static final int REG_INTERRUPT = 0x000;
    private static final int REG_WINDOW_X = 0x002;
    private static final int REG_WINDOW_Y = 0x003;
    private static final int REG_WINDOW_WIDTH = 0x004;
    private static final int REG_WINDOW_HEIGHT = 0x005;
    private static final int REG_FRAME_RATE = 0x006;
    private static final int REG_RASTER_H = 0x008;
    private static final int REG_RASTER_V = 0x009;
    private static final int REG_STATUS = 0x010;
    private static final int REG_CONTROL_2D = 0x012;
    private static final int REG_SPRITE_OFFSET_X = 0x020;
    private static final int REG_SPRITE_OFFSET_Y = 0x021;
    private static final int REG_PLANE_PRIORITY = 0x030;
    private static final int REG_SCROLL1_X = 0x032;
    private static final int REG_SCROLL1_Y = 0x033;
    private static final int REG_SCROLL2_X = 0x034;
    private static final int REG_SCROLL2_Y = 0x035;
    private static final int MONO_SPRITE_PALETTE = 0x100;
    private static final int MONO_SCROLL1_PALETTE = 0x108;
    private static final int MONO_SCROLL2_PALETTE = 0x110;
    private static final int REG_BACKGROUND = 0x118;
    private static final int COLOR_SPRITE_PALETTE = 0x200;
    private static final int COLOR_SCROLL1_PALETTE = 0x280;
    private static final int COLOR_SCROLL2_PALETTE = 0x300;
    private static final int COLOR_BACKGROUND = 0x3E0;
    private static final int COLOR_WINDOW = 0x3F0;
    private static final int REG_MODE = 0x7E2;
    private static final int SPRITE_TABLE = 0x800;
    private static final int SPRITE_PALETTE_CODES = 0xC00;
    private static final int SCROLL1_MAP = 0x1000;
    private static final int SCROLL2_MAP = 0x1800;
    private static final int CHARACTER_RAM = 0x2000;

    /**
     * Covers the whole 0x8000-0xBFFF window, indexed by address minus BASE. Registers, palettes,
     * sprite table, maps and character data all live here, so the REG_ and table constants above
     * are offsets into this array.
     */
    private final byte[] memory = new byte[SIZE];
    private final int[] frameBuffer = new int[WIDTH * HEIGHT];
    /**
     * Holds the colours of the line being drawn before the window and negative are applied; each
     * layer overwrites only the pixels it covers.
     */
    private final int[] lineColor = new int[WIDTH];
    /**
     * Holds sprite positions after chaining, filled by layoutSprites at the start of every line.
     */
    private final int[] spriteX = new int[64];
    private final int[] spriteY = new int[64];
    private HardwareMode mode = HardwareMode.MONOCHROME;
    /**
     * CPU cycle within the frame, kept in 0-102399; only the raster and status reads use it.
     */
    private int frameCycle;
    private long frameCount;
    /**
     * Counts opaque sprite and plane pixels drawn since the last beginFrameTiming; endFrame reads
     * it to set renderActivity.
     */
    private long framePixels;
    private boolean renderActivity;

    public VideoUnit() {
        reset(HardwareMode.MONOCHROME);
    }

    /** Clears video memory and sets the registers the system program leaves at power-on. */
    public void reset(HardwareMode hardwareMode) {
        // A null mode falls back to monochrome.
        mode = hardwareMode == null ? HardwareMode.MONOCHROME : hardwareMode;
        Arrays.fill(memory, (byte) 0);
        // Both video interrupts enabled, full-size window, the fixed frame rate value, background
        // colour on, white background and window colours, and colour or K1GE mode.
        memory[REG_INTERRUPT] = (byte) 0xC0;
        memory[REG_WINDOW_WIDTH] = (byte) 0xFF;
        memory[REG_WINDOW_HEIGHT] = (byte) 0xFF;
        memory[REG_FRAME_RATE] = (byte) 0xC6;
        memory[REG_BACKGROUND] = (byte) 0x80;
        memory[COLOR_BACKGROUND] = (byte) 0xFF;
        memory[COLOR_BACKGROUND + 1] = 0x0F;
        memory[COLOR_WINDOW] = (byte) 0xFF;
        memory[COLOR_WINDOW + 1] = 0x0F;
        // Bit 7 set selects K1GE-compatible monochrome, so monochrome hardware starts that way and
        // colour hardware does not.
        memory[REG_MODE] = (byte) (mode == HardwareMode.COLOR ? 0x00 : 0x80);
        // Every pixel is opaque white until the first lines are drawn.
        Arrays.fill(frameBuffer, 0xFFFFFFFF);
        frameCycle = 0;
        frameCount = 0;
        framePixels = 0;
        renderActivity = false;
    }

    public int read8(int address) {
        int offset = offset(address);
        if (offset < 0) {
            return 0xFF;
        }
        return switch (offset) {
            case REG_RASTER_H -> ((frameCycle % cyclesPerLine()) * 256 / cyclesPerLine()) & 0xFF;
            case REG_RASTER_V -> currentLine();
            // Bit 6 is high during vertical blanking.
            case REG_STATUS -> currentLine() >= HEIGHT ? 0x40 : 0x00;
            // Always reads back the fixed value, whatever was written.
            case REG_FRAME_RATE -> 0xC6;
            default -> memory[offset] & 0xFF;
        };
    }

    /**
     * Only the low 8 bits of value are stored. Writes outside the window and writes to the raster,
     * status and frame-rate registers are dropped.
     */
    public void write8(int address, int value) {
        int offset = offset(address);
        if (offset < 0) {
            return;
        }
        switch (offset) {
            case REG_RASTER_H, REG_RASTER_V, REG_STATUS, REG_FRAME_RATE -> {
                // Read-only counters and status.
            }
            default -> {
                int data = value & 0xFF;
                // Monochrome palette entries hold 3-bit shades.
                if (offset >= MONO_SPRITE_PALETTE && offset < REG_BACKGROUND) {
                    // Example: writing 0xFF to 0x8101 stores 7. The range stops before 0x8118, so
                    // the background register keeps all 8 bits.
                    data &= 0x07;
                }
                memory[offset] = (byte) data;
            }
        }
    }

    /**
     * Little-endian: the low byte goes to address and the high byte to address + 1, each through
     * write8 so that masking and the read-only rules still apply.
     */
    public void write16(int address, int value) {
        write8(address, value);
        write8(address + 1, value >>> 8);
    }

    /**
     * Call at the start of each frame so the raster registers count from 0 and renderActivity
     * reflects only this frame.
     */
    public void beginFrameTiming() {
        frameCycle = 0;
        framePixels = 0;
    }

    public void setFrameCycle(int cycle) {
        // Clamped to 0-102399, so a cycle past the end reads back as the last line rather than
        // wrapping.
        frameCycle = Math.max(0, Math.min(CYCLES_PER_FRAME - 1, cycle));
    }

    /** Draws one visible line (0-151) from the current registers and memory. */
    public void captureLineState(int line) {
        // Lines in the vertical blank are ignored, leaving the frame buffer untouched.
        if (line < 0 || line >= HEIGHT) {
            return;
        }
        renderLine(line);
    }

    public void endFrame() {
        frameCount++;
        // Comes only from the pixel count since beginFrameTiming, so a frame showing nothing but
        // background and window colour reports false.
        renderActivity = framePixels > 0;
    }

    /** 160x152 ARGB pixels of the last drawn lines; the array is live. */
    public int[] getFrameBuffer() {
        return frameBuffer;
    }

    public void copyFrameBufferTo(int[] destination) {
        // A shorter destination gets only the first pixels in row order; a longer one keeps its
        // remaining entries unchanged.
        System.arraycopy(frameBuffer, 0, destination, 0, Math.min(destination.length, frameBuffer.length));
    }

    public long frameCount() {
        return frameCount;
    }

    /** True when the last finished frame drew at least one sprite or scroll-plane pixel. */
    public boolean hasRenderActivity() {
        return renderActivity;
    }

    public byte[] saveState() {
        try {
            // Field order here must match loadState exactly: magic, version, mode name, memory,
            // 24320 pixels, then the four counters.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(SIZE + frameBuffer.length * 4 + 64);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(STATE_MAGIC);
            out.writeInt(STATE_VERSION);
            out.writeUTF(mode.name());
            out.write(memory);
            for (int pixel : frameBuffer) {
                out.writeInt(pixel);
            }
            out.writeInt(frameCycle);
            out.writeLong(frameCount);
            out.writeLong(framePixels);
            out.writeBoolean(renderActivity);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo guardar estado de video NGP", e);
        }
    }

    public void loadState(byte[] state) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            // A state written with another magic or version is refused before any field is read.
            if (in.readInt() != STATE_MAGIC || in.readInt() != STATE_VERSION) {
                throw new IllegalArgumentException("Estado de video NGP incompatible");
            }
            // Every field is read into a local first and assigned only after the whole stream has
            // parsed. A truncated stream (EOFException) or an unknown mode name
            // (IllegalArgumentException from valueOf) therefore leaves the current state
            // unchanged.
            HardwareMode savedMode = HardwareMode.valueOf(in.readUTF());
            byte[] savedMemory = new byte[SIZE];
            in.readFully(savedMemory);
            int[] savedFrame = new int[frameBuffer.length];
            for (int i = 0; i < savedFrame.length; i++) {
                savedFrame[i] = in.readInt();
            }
            int savedCycle = in.readInt();
            long savedCount = in.readLong();
            long savedPixels = in.readLong();
            boolean savedActivity = in.readBoolean();
            mode = savedMode;
            System.arraycopy(savedMemory, 0, memory, 0, SIZE);
            System.arraycopy(savedFrame, 0, frameBuffer, 0, frameBuffer.length);
            // Goes through setFrameCycle so that an out-of-range saved cycle is clamped.
            setFrameCycle(savedCycle);
            frameCount = savedCount;
            framePixels = savedPixels;
            renderActivity = savedActivity;
        } catch (IOException e) {
            throw new IllegalArgumentException("Estado de video NGP incompatible", e);
        }
    }

    public String debugSummary() {
        return String.format(
                "k2ge mode=%s colorMode=%s frames=%d activity=%s int=%02X win=%d,%d %dx%d scroll1=%d,%d scroll2=%d,%d sprOfs=%d,%d prio=%02X bg=%02X ctl=%02X",
                mode, isColorMode(), frameCount, renderActivity, reg(REG_INTERRUPT),
                reg(REG_WINDOW_X), reg(REG_WINDOW_Y), reg(REG_WINDOW_WIDTH), reg(REG_WINDOW_HEIGHT),
                reg(REG_SCROLL1_X), reg(REG_SCROLL1_Y), reg(REG_SCROLL2_X), reg(REG_SCROLL2_Y),
                reg(REG_SPRITE_OFFSET_X), reg(REG_SPRITE_OFFSET_Y), reg(REG_PLANE_PRIORITY),
                reg(REG_BACKGROUND), reg(REG_CONTROL_2D));
    }

    /**
     * Builds the line in lineColor layer by layer, each layer overwriting only the pixels where it
     * is opaque. It then copies the line into the frame buffer row with the window and negative
     * applied. Because it reads registers directly, the result reflects memory at the moment
     * captureLineState is called.
     */
    private void renderLine(int line) {
        boolean color = isColorMode();
        int background = backgroundColor(color);
        Arrays.fill(lineColor, background);

        // Scroll plane 2 is in front when bit 7 of the priority register is set.
        boolean plane2Front = (reg(REG_PLANE_PRIORITY) & 0x80) != 0;
        // With bit 7 clear, plane 1 is the front plane and plane 2 the rear one.
        int rearMap = plane2Front ? SCROLL1_MAP : SCROLL2_MAP;
        int frontMap = plane2Front ? SCROLL2_MAP : SCROLL1_MAP;

        // Chained positions must be resolved before any sprite layer is drawn, since drawSprites
        // reads spriteX and spriteY.
        layoutSprites();
        // Only priorities 1-3 are drawn, so sprites whose priority bits are 0 never appear.
        drawSprites(line, 1, color);
        drawPlane(line, rearMap, color);
        drawSprites(line, 2, color);
        drawPlane(line, frontMap, color);
        drawSprites(line, 3, color);

        int windowX = reg(REG_WINDOW_X);
        int windowY = reg(REG_WINDOW_Y);
        // Right and bottom edges are exclusive and may pass the screen edge. With the reset values
        // of x 0 and width 0xFF the right edge is 255, so every column 0-159 is inside.
        int windowRight = windowX + reg(REG_WINDOW_WIDTH);
        int windowBottom = windowY + reg(REG_WINDOW_HEIGHT);
        int control = reg(REG_CONTROL_2D);
        // Bits 0-2 of the control register pick the outside colour: a palette entry from 0x83F0 in
        // colour mode, or a shade in monochrome.
        int outside = outsideWindowColor(color, control & 0x07);
        boolean lineOutside = line < windowY || line >= windowBottom;
        boolean negative = (control & 0x80) != 0;
        int row = line * WIDTH;
        for (int x = 0; x < WIDTH; x++) {
            int pixel = lineOutside || x < windowX || x >= windowRight ? outside : lineColor[x];
            if (negative) {
                // Inverts red, green and blue and forces alpha back to opaque; for example
                // 0xFFFFFFFF becomes 0xFF000000.
                pixel = 0xFF000000 | (~pixel & 0x00FFFFFF);
            }
            frameBuffer[row + x] = pixel;
        }
    }

    private void drawPlane(int line, int map, boolean color) {
        boolean plane1 = map == SCROLL1_MAP;
        int scrollX = reg(plane1 ? REG_SCROLL1_X : REG_SCROLL2_X);
        int scrollY = reg(plane1 ? REG_SCROLL1_Y : REG_SCROLL2_Y);
        int y = (line + scrollY) & 0xFF;
        // Each map row holds 32 two-byte entries, 64 bytes in all.
        int mapRow = map + (y >>> 3) * 64;
        for (int x = 0; x < WIDTH; x++) {
            int mapX = (x + scrollX) & 0xFF;
            int entry = mapRow + (mapX >>> 3) * 2;
            int low = memory[entry] & 0xFF;
            int attributes = memory[entry + 1] & 0xFF;
            // Attribute bit 0 is the ninth character bit, reaching all 512 characters; bit 7 flips
            // the tile horizontally and bit 6 vertically.
            int character = low | ((attributes & 0x01) << 8);
            int column = (attributes & 0x80) != 0 ? 7 - (mapX & 7) : mapX & 7;
            int rowInTile = (attributes & 0x40) != 0 ? 7 - (y & 7) : y & 7;
            int value = characterPixel(character, column, rowInTile);
            // Pixel value 0 is transparent and leaves the colour underneath.
            if (value == 0) {
                continue;
            }
            // In colour mode, attribute bits 1-4 pick one of 16 palettes of four 2-byte colours,
            // so palette 3 with value 2 reads base + 24 + 4. In monochrome, attribute bit 5 picks
            // the second group of four shades.
            lineColor[x] = color
                    ? paletteColor((plane1 ? COLOR_SCROLL1_PALETTE : COLOR_SCROLL2_PALETTE) + ((attributes >>> 1) & 0x0F) * 8 + value * 2)
                    : shade(reg((plane1 ? MONO_SCROLL1_PALETTE : MONO_SCROLL2_PALETTE) + ((attributes & 0x20) != 0 ? 4 : 0) + value));
            framePixels++;
        }
    }

    /**
     * Resolves chained positions: a sprite with its horizontal or vertical chain bit set is placed
     * relative to the sprite before it.
     */
    private void layoutSprites() {
        // Starting at 0 means a chain bit on sprite 0 keeps its own coordinates.
        int previousX = 0;
        int previousY = 0;
        for (int sprite = 0; sprite < 64; sprite++) {
            int base = SPRITE_TABLE + sprite * 4;
            int attributes = memory[base + 1] & 0xFF;
            int x = memory[base + 2] & 0xFF;
            int y = memory[base + 3] & 0xFF;
            // Bit 2 chains x and bit 1 chains y, each wrapping at 256. Sprite 0 at x 250 followed
            // by a chained sprite with x 10 places the second one at 4.
            x = (attributes & 0x04) != 0 ? (previousX + x) & 0xFF : x;
            y = (attributes & 0x02) != 0 ? (previousY + y) & 0xFF : y;
            spriteX[sprite] = x;
            spriteY[sprite] = y;
            // The resolved position, not the raw one, feeds the next sprite, so a run of chained
            // sprites moves together when the first one moves.
            previousX = x;
            previousY = y;
        }
    }

    /** Draws the sprites of one priority level; lower-numbered sprites end up in front. */
    private void drawSprites(int line, int priority, boolean color) {
        int offsetX = reg(REG_SPRITE_OFFSET_X);
        int offsetY = reg(REG_SPRITE_OFFSET_Y);
        for (int sprite = 63; sprite >= 0; sprite--) {
            int base = SPRITE_TABLE + sprite * 4;
            int attributes = memory[base + 1] & 0xFF;
            // Attribute bits 3-4 hold the priority.
            if (((attributes >>> 3) & 0x03) != priority) {
                continue;
            }
            // The global sprite offset is added after chaining, so it shifts every sprite equally.
            int top = (spriteY[sprite] + offsetY) & 0xFF;
            int row = (line - top) & 0xFF;
            if (row >= 8) {
                continue;
            }
            int character = (memory[base] & 0xFF) | ((attributes & 0x01) << 8);
            int rowInTile = (attributes & 0x40) != 0 ? 7 - row : row;
            int left = (spriteX[sprite] + offsetX) & 0xFF;
            for (int column = 0; column < 8; column++) {
                // Columns wrap too: a sprite at left 254 shows its last six columns at x 0-5,
                // while x 160-255 is off screen.
                int x = (left + column) & 0xFF;
                if (x >= WIDTH) {
                    continue;
                }
                int value = characterPixel(character, (attributes & 0x80) != 0 ? 7 - column : column, rowInTile);
                if (value == 0) {
                    continue;
                }
                // Colour sprites take their palette from the separate code table at 0x8C00, using
                // the low 4 bits for each sprite. Monochrome sprites use attribute bit 5 to choose
                // between two groups of four shades.
                lineColor[x] = color
                        ? paletteColor(COLOR_SPRITE_PALETTE + (memory[SPRITE_PALETTE_CODES + sprite] & 0x0F) * 8 + value * 2)
                        : shade(reg(MONO_SPRITE_PALETTE + ((attributes & 0x20) != 0 ? 4 : 0) + value));
                framePixels++;
            }
        }
    }

    /**
     * Each character row is a little-endian 16-bit word whose top two bits are the leftmost pixel.
     */
    private int characterPixel(int character, int column, int row) {
        // Each character takes 16 bytes, 2 per row. Masking to 9 bits keeps the highest address at
        // 0x3FFF, the end of memory.
        int address = CHARACTER_RAM + (character & 0x1FF) * 16 + row * 2;
        int word = (memory[address] & 0xFF) | ((memory[address + 1] & 0xFF) << 8);
        // Column 0 shifts by 14 to read bits 15-14, and column 7 shifts by 0 to read bits 1-0.
        return (word >>> (14 - column * 2)) & 0x03;
    }

    private int backgroundColor(boolean color) {
        int control = reg(REG_BACKGROUND);
        // The background is on only when bits 7-6 are exactly 10, and bits 0-2 then pick the
        // colour. When it is off, colour mode gives black but monochrome gives shade 0, which is
        // white.
        boolean enabled = (control & 0xC0) == 0x80;
        if (color) {
            return enabled ? paletteColor(COLOR_BACKGROUND + (control & 0x07) * 2) : 0xFF000000;
        }
        return shade(enabled ? control & 0x07 : 0);
    }

    private int outsideWindowColor(boolean color, int index) {
        return color ? paletteColor(COLOR_WINDOW + index * 2) : shade(index);
    }

    /** 12-bit palette word: red in bits 0-3, green 4-7, blue 8-11. */
    private int paletteColor(int offset) {
        int word = (memory[offset] & 0xFF) | ((memory[offset + 1] & 0xFF) << 8);
        // Multiplying by 17 spreads 0-15 evenly over 0-255, so 0xF becomes 0xFF.
        int red = (word & 0x0F) * 17;
        int green = ((word >>> 4) & 0x0F) * 17;
        int blue = ((word >>> 8) & 0x0F) * 17;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /** Monochrome shade 0 is white and 7 is black. */
    private static int shade(int value) {
        // A linear scale with integer division: shade 3 gives 255 - 765 / 7 = 146.
        int level = 255 - (value & 0x07) * 255 / 7;
        return 0xFF000000 | (level << 16) | (level << 8) | level;
    }

    /** The colour chip runs in K1GE-compatible monochrome when bit 7 of 0x87E2 is set. */
    private boolean isColorMode() {
        // Monochrome hardware never enters colour mode, whatever 0x87E2 holds.
        return mode == HardwareMode.COLOR && (memory[REG_MODE] & 0x80) == 0;
    }

    private int currentLine() {
        // Clamped to 198 because the last cycle, 102399 / 514, would give 199: 199 lines of 514
        // cycles fall short of the frame.
        return Math.min(LINES_PER_FRAME - 1, frameCycle / cyclesPerLine());
    }

    private static int cyclesPerLine() {
        return CYCLES_PER_FRAME / LINES_PER_FRAME;
    }

    private int reg(int offset) {
        return memory[offset] & 0xFF;
    }

    private static int offset(int address) {
        // Only the low 24 bits of the address count, so a value with higher bits set maps into the
        // same window; anything outside 0x8000-0xBFFF yields -1.
        int offset = (address & 0xFFFFFF) - BASE;
        return offset >= 0 && offset < SIZE ? offset : -1;
    }
}
