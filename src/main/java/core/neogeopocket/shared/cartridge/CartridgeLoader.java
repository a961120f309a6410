package core.neogeopocket.shared.cartridge;

import java.util.Arrays;

/**
 * Loader minimo Neo Geo Pocket. Acepta payloads desde 48 bytes.
 */
public final class CartridgeLoader {
    public Cartridge load(byte[] rom) {
        // 0x30 (48) bytes is the least that holds every header field parsed.
        if (rom == null || rom.length < 0x30) {
            throw new IllegalArgumentException("ROM Neo Geo Pocket demasiado pequena");
        }
        return new Cartridge(Arrays.copyOf(rom, rom.length));
    }
}
