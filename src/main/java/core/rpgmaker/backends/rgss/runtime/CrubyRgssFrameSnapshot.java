/*
 * Holds one captured RGSS frame (dimensions, ARGB pixels, graphics frame count and a revision
 * number), validated once in the constructor and exposed through the RgssFrameSnapshot getters.
 */
package core.rpgmaker.backends.rgss.runtime;

final class CrubyRgssFrameSnapshot implements RgssFrameSnapshot {
    private final int width;
    private final int height;
    private final int[] pixels;
    private final int frameCount;
    private final long frameRevision;

    CrubyRgssFrameSnapshot(int width, int height, int[] pixels, int frameCount, long frameRevision) {
        // Requires positive dimensions and exactly width*height pixels; for example, 640x480 needs
        // 307200 entries.
        if (width <= 0 || height <= 0 || pixels == null || pixels.length != width * height) {
            throw new IllegalArgumentException("Invalid RGSS framebuffer dimensions");
        }
        this.width = width;
        this.height = height;
        // The array is stored, not copied, and argbPixels returns that same array, so writes
        // through it change this snapshot.
        this.pixels = pixels;
        this.frameCount = frameCount;
        this.frameRevision = frameRevision;
    }

    @Override
    public int viewportWidth() {
        return width;
    }

    @Override
    public int viewportHeight() {
        return height;
    }

    @Override
    public int[] argbPixels() {
        return pixels;
    }

    @Override
    public int graphicsFrameCount() {
        return frameCount;
    }

    @Override
    public long frameRevision() {
        return frameRevision;
    }
}
