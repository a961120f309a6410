/*
 * Builds a Cartridge from a disk image and a BIOS by wrapping both in an FdsMapper. The byte-array
 * overload parses the image first, so a parse error surfaces before the BIOS size is checked. A
 * null image and a BIOS that is not exactly 8192 bytes both throw IllegalArgumentException.
 */
package core.nes.fds;

import core.nes.cartridge.Cartridge;
import core.nes.cartridge.CartridgeHeader;
import core.nes.cartridge.Mirroring;

public final class FdsCartridgeFactory {
    private static final int FDS_MAPPER_NUMBER = 20;

    private FdsCartridgeFactory() {
    }

    public static Cartridge create(byte[] diskBytes, byte[] bios) {
        return create(FdsDiskImage.parse(diskBytes), bios);
    }

    public static Cartridge create(FdsDiskImage disk, byte[] bios) {
        if (disk == null) {
            throw new IllegalArgumentException("Imagen FDS requerida");
        }
        if (!FdsBios.isValid(bios)) {
            throw new IllegalArgumentException("FDS requiere BIOS disksys.rom de 8192 bytes");
        }
        // Fixed header with mapper number 20 and vertical mirroring; all disk and BIOS data reach
        // the cartridge through the mapper.
        CartridgeHeader header = new CartridgeHeader(0, 0, FDS_MAPPER_NUMBER, Mirroring.VERTICAL, true, false, false);
        return new Cartridge(header, new FdsMapper(disk, bios));
    }
}
