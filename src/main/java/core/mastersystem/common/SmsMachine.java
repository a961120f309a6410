/*
 * Each machine type carries the size of its visible picture, where that picture sits inside the
 * shared 256x192 internal buffer, and whether the Game Gear palette applies.
 */
package core.mastersystem.common;

/** Tipos de maquina soportados por el nucleo Master System. */
public enum SmsMachine {
    /**
     * Full-frame machines use offset 0,0 so the visible area is the whole buffer; of the four
     * constants only GAME_GEAR sets the palette flag.
     */
    MASTER_SYSTEM(SmsConstants.SCREEN_WIDTH, SmsConstants.SCREEN_HEIGHT, 0, 0, false),
    GAME_GEAR(
            SmsConstants.GAME_GEAR_SCREEN_WIDTH,
            SmsConstants.GAME_GEAR_SCREEN_HEIGHT,
            SmsConstants.GAME_GEAR_VIEWPORT_X,
            SmsConstants.GAME_GEAR_VIEWPORT_Y,
            true),
    SG_1000(SmsConstants.SCREEN_WIDTH, SmsConstants.SCREEN_HEIGHT, 0, 0, false),
    SC_3000(SmsConstants.SCREEN_WIDTH, SmsConstants.SCREEN_HEIGHT, 0, 0, false);

    private final int visibleWidth;
    private final int visibleHeight;
    /**
     * Top-left corner of the visible window, in internal-buffer pixels.
     */
    private final int viewportX;
    private final int viewportY;
    private final boolean gameGearPalette;

    SmsMachine(int visibleWidth, int visibleHeight, int viewportX, int viewportY, boolean gameGearPalette) {
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.viewportX = viewportX;
        this.viewportY = viewportY;
        this.gameGearPalette = gameGearPalette;
    }

    public int visibleWidth() {
        return visibleWidth;
    }

    public int visibleHeight() {
        return visibleHeight;
    }

    public int viewportX() {
        return viewportX;
    }

    public int viewportY() {
        return viewportY;
    }

    public boolean usesGameGearPalette() {
        return gameGearPalette;
    }
}
