/*
 * Derives the WebRTC encoder's frame size and bitrate bounds from a source screen's dimensions in
 * one static call.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

/**
 * The encoded size and bitrates for one source screen: the source scaled by a whole factor (so
 * pixels stay sharp) to fit 1280x960, with bitrates from the encoded pixel count at 60 fps.
 */
final class SecondScreenVideoProfile {
    final int width;
    final int height;
    final int minBitrateBps;
    final int startBitrateBps;
    final int maxBitrateBps;

    private SecondScreenVideoProfile(int width, int height, int minBitrateBps, int startBitrateBps,
                                     int maxBitrateBps) {
        this.width = width;
        this.height = height;
        this.minBitrateBps = minBitrateBps;
        this.startBitrateBps = startBitrateBps;
        this.maxBitrateBps = maxBitrateBps;
    }

    static SecondScreenVideoProfile forSource(int sourceWidth, int sourceHeight) {
        // A floor of 2 keeps the divisions below from dividing by zero, and each side at least one
        // even pair of pixels.
        int sourceW = Math.max(2, sourceWidth);
        int sourceH = Math.max(2, sourceHeight);
        // For example, 256x192 gives min(5,5)=5 and becomes 1280x960, while 400x240 gives
        // min(3,4)=3 and becomes 1200x720. A source larger than 1280x960 keeps scale 1 and its own
        // size.
        int scale = Math.max(1, Math.min(1280 / sourceW, 960 / sourceH));
        // Clearing the low bit rounds down to an even size, as 4:2:0 video needs.
        int width = (sourceW * scale) & ~1;
        int height = (sourceH * scale) & ~1;
        // 0.12 bits per pixel at 60 fps, kept between 1 and 12 Mbps.
        int max = (int) Math.max(1_000_000L, Math.min(12_000_000L, (long) width * height * 60L * 12L / 100L));
        // For 1280x960 the formula gives 8,847,360 bps as the maximum, with 4,423,680 to start and
        // 2,211,840 as the minimum.
        return new SecondScreenVideoProfile(width, height, max / 4, max / 2, max);
    }
}
