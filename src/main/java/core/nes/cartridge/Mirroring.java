package core.nes.cartridge;

/**
 * Effective orientation of the four nametables as seen by the PPU.
 * iNES only exposes horizontal, vertical, or four-screen; mappers like 218
 * may use one-screen nametables instead.
 */
public enum Mirroring {
    /**
     * The one-screen values select a single nametable page for all four quadrants.
     */
    ONE_SCREEN_LOWER, ONE_SCREEN_UPPER, HORIZONTAL, VERTICAL, FOUR_SCREEN
}
