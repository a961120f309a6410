/*
 * Holds a 64×32 monochrome frame as a flat row-major boolean array. Pixels are toggled in place,
 * and the whole frame can be snapshotted and restored.
 */
package core.chip8.display;

public class Display {

    private boolean[] pixels = new boolean[64 * 32];

    public boolean[] getPixels() {
        return pixels;
    }

    public void clear() {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = false;
        }
    }

    public void drawPixel(int x, int y) {
        // Row-major indexing: (3, 2) maps to 3 + 2 * 64 = 131.
        int index = x + (y * 64);
        pixels[index] = !pixels[index];
    }

    public boolean getPixel(int x, int y) {
        return pixels[x + (y * 64)];
    }

    public boolean[] copyPixels() {
        return pixels.clone();
    }

    /**
     * Copies at most 2048 entries; any pixels beyond a shorter source are cleared.
     */
    public void loadPixels(boolean[] source) {
        int count = Math.min(pixels.length, source.length);
        for (int i = 0; i < count; i++) {
            pixels[i] = source[i];
        }
        for (int i = count; i < pixels.length; i++) {
            pixels[i] = false;
        }
    }
}
