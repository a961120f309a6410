/*
 * Maps a touch in a view to a pixel of a frame drawn aspect-fit and centred inside that view. It
 * returns a Point marked outside when any size is not positive or the touch falls in the letterbox
 * padding.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

final class TouchCoordinateMapper {
    private TouchCoordinateMapper() {
    }

    static Point map(float x, float y, int viewWidth, int viewHeight, int frameWidth, int frameHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || frameWidth <= 0 || frameHeight <= 0) {
            return new Point(0, 0, false);
        }

        float viewWidthF = viewWidth;
        float viewHeightF = viewHeight;
        float frameWidthF = frameWidth;
        float frameHeightF = frameHeight;
        // The smaller ratio makes the whole frame fit. For a 1080x1920 view and an 854x480 frame,
        // scale is about 1.2646, so the drawn height is about 607 and padY is about 656.5. A touch
        // at y=960 then maps to frame row 240.
        float scale = Math.min(viewWidthF / frameWidthF, viewHeightF / frameHeightF);
        float drawnWidth = frameWidthF * scale;
        float drawnHeight = frameHeightF * scale;
        float padX = (viewWidthF - drawnWidth) * 0.5f;
        float padY = (viewHeightF - drawnHeight) * 0.5f;
        if (x < padX || y < padY || x >= padX + drawnWidth || y >= padY + drawnHeight) {
            return new Point(0, 0, false);
        }

        // The clamp keeps float rounding at the right or bottom edge from producing frameWidth or
        // frameHeight.
        int frameX = Math.min(frameWidth - 1, Math.max(0, (int) ((x - padX) / scale)));
        int frameY = Math.min(frameHeight - 1, Math.max(0, (int) ((y - padY) / scale)));
        return new Point(frameX, frameY, true);
    }

    static final class Point {
        final int x;
        final int y;
        final boolean inside;

        Point(int x, int y, boolean inside) {
            this.x = x;
            this.y = y;
            this.inside = inside;
        }
    }
}
