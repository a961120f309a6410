/*
 * Builds a Cartridge from a ROM file or byte array after stripping copier padding, which it
 * detects by file size and by header position. Every path hands Cartridge a new array, never the
 * caller's buffer.
 */
package core.mastersystem.cartridge;

import core.mastersystem.common.SmsConstants;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Carga ROM de tarjeta SMS y normaliza cabeceras simples de copier. */
public final class CartridgeLoader {
    /**
     * Reads the whole file into memory; I/O errors from Files propagate unchanged.
     */
    public Cartridge load(String path) throws IOException {
        return load(Files.readAllBytes(Paths.get(path)));
    }

    public Cartridge load(byte[] rom) {
        if (rom == null || rom.length == 0) {
            throw new IllegalArgumentException("ROM SMS vacia");
        }
        return new Cartridge(trimCopierHeader(rom));
    }

    private byte[] trimCopierHeader(byte[] rom) {
        // Size modulo the 16 KiB bank is 512: a 0x8200-byte file loses its first 512 bytes,
        // leaving 0x8000; a file of exactly 512 bytes fails the length test.
        if ((rom.length & (SmsConstants.ROM_BANK_SIZE - 1)) == 512 && rom.length > 512) {
            byte[] out = new byte[rom.length - 512];
            System.arraycopy(rom, 512, out, 0, out.length);
            return out;
        }
        // Cabecera SEGA desplazada 512 bytes por un copier.
        if (!hasSegaHeaderAt(rom, 0x21F0)
                && !hasSegaHeaderAt(rom, 0x41F0)
                && !hasSegaHeaderAt(rom, 0x81F0)) {
            // Reached only when no shifted header is found: a 0x8040-byte file loses its trailing
            // 64 bytes, since the copy starts at offset 0.
            if ((rom.length & (SmsConstants.ROM_BANK_SIZE - 1)) == 64 && rom.length > SmsConstants.ROM_BANK_SIZE) {
                byte[] out = new byte[rom.length - 64];
                System.arraycopy(rom, 0, out, 0, out.length);
                return out;
            }
            return rom.clone();
        }
        byte[] out = new byte[rom.length - 512];
        System.arraycopy(rom, 512, out, 0, out.length);
        return out;
    }

    private boolean hasSegaHeaderAt(byte[] rom, int offset) {
        byte[] expected = new byte[] {'T', 'M', 'R', ' ', 'S', 'E', 'G', 'A'};
        // An offset whose 8 bytes would run past the end simply reports no header.
        if (offset < 0 || offset + expected.length > rom.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (rom[offset + i] != expected[i]) {
                return false;
            }
        }
        return true;
    }
}
