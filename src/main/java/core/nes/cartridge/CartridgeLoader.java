/*
 * Builds a Cartridge from raw ROM bytes by testing container formats in a fixed order: UNIF by
 * magic, then FDS (always rejected here), then the iNES magic, then a headerless 64 KiB NROM dump
 * as a fallback. For iNES and NES 2.0, bytes 4 to 9 are decoded into a CartridgeHeader, then the
 * optional 512-byte trainer, the PRG ROM and the CHR ROM are sliced in that order after the
 * 16-byte header. MapperFactory gets the header plus copied PRG and CHR arrays. Malformed or short
 * input ends in IllegalArgumentException.
 */
package core.nes.cartridge;

import core.nes.fds.FdsDiskImage;
import core.nes.mapper.MapperFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Loads an iNES ROM and creates the correct Cartridge with its mapper.
 * Also accepts a raw 64 KB NROM binary without header.
 */
public final class CartridgeLoader {
    private static final int HEADER_SIZE = 16;
    private static final int TRAINER_SIZE = 512;

    public Cartridge load(String path) throws IOException {
        return load(Files.readAllBytes(Paths.get(path)));
    }

    public Cartridge load(byte[] rom) {
        // Null is rejected here before any index access, and every later branch may read bytes 0
        // to 15.
        if (rom == null || rom.length < HEADER_SIZE) {
            throw new IllegalArgumentException("ROM NES vacia o sin cabecera iNES");
        }
        // UNIF is tested before FDS and iNES and needs 32 bytes, because chunk parsing starts at
        // offset 32.
        if (rom.length >= 32 && rom[0] == 'U' && rom[1] == 'N' && rom[2] == 'I' && rom[3] == 'F') {
            return loadUnif(rom);
        }
        if (isFamicomDiskSystemImage(rom)) {
            throw new IllegalArgumentException("Famicom Disk System (.fds) requiere Nes.loadFds(...) con BIOS disksys.rom valida; la ruta iNES generica no carga discos FDS");
        }
        if (rom[0] != 'N' || rom[1] != 'E' || rom[2] != 'S' || rom[3] != 0x1A) {
            // Only input without the iNES magic reaches the raw fallback; if that also fails, the
            // header is reported invalid.
            Cartridge raw = tryLoadRawNrom(rom);
            if (raw != null) {
                return raw;
            }
            throw new IllegalArgumentException("Cabecera iNES invalida");
        }

        int flags6 = rom[6] & 0xFF;
        int flags7 = rom[7] & 0xFF;
        // NES 2.0 means bits 2-3 of flags7 are binary 10; e.g. flags7 0x08 gives true, 0x0C gives
        // false.
        boolean nes2Format = (flags7 & 0x0C) == 0x08;
        boolean dirtyHeader = !nes2Format && hasDirtyLegacyHeader(flags7, rom);
        // The length guard above makes these reads always succeed; byte 8 feeds mapper bits 8-11
        // and byte 9 holds the PRG and CHR size nibbles, both used only for NES 2.0.
        int noen = rom.length > 8 ? rom[8] & 0xFF : 0;
        int nobn = rom.length > 9 ? rom[9] & 0xFF : 0;
        boolean trainerPresent = (flags6 & 0x04) != 0;
        boolean battery = (flags6 & 0x02) != 0;
        // The mapper number is resolved first because mirroring depends on it for mapper 218.
        int mapperNumber = mapperNumber(flags6, flags7, noen, nes2Format, dirtyHeader);
        Mirroring mirroring = mirroring(flags6, mapperNumber);
        int prgBanks = prgRomBanks(rom[4] & 0xFF, nobn, nes2Format);
        int chrBanks = chrRomBanks(rom[5] & 0xFF, nobn, nes2Format);

        CartridgeHeader header = new CartridgeHeader(prgBanks, chrBanks, mapperNumber, mirroring, battery,
                trainerPresent, nes2Format);

        int offset = HEADER_SIZE;
        byte[] trainer = new byte[0];
        // The trainer sits between the header and PRG ROM, so PRG starts at 528 instead of 16 when
        // present.
        if (trainerPresent) {
            if (rom.length < offset + TRAINER_SIZE) {
                throw new IllegalArgumentException("ROM NES truncada en trainer");
            }
            trainer = Arrays.copyOfRange(rom, offset, offset + TRAINER_SIZE);
            offset += TRAINER_SIZE;
        }

        int prgSize = header.prgRomSizeBytes();
        int chrSize = header.chrRomSizeBytes();
        // Example: 2 PRG and 1 CHR bank with no trainer need 16 + 32768 + 8192 = 40976 bytes;
        // extra trailing bytes are ignored.
        if (rom.length < offset + prgSize + chrSize) {
            throw new IllegalArgumentException("ROM NES truncada para la cabecera indicada");
        }

        byte[] prgRom = Arrays.copyOfRange(rom, offset, offset + prgSize);
        byte[] chrRom = Arrays.copyOfRange(rom, offset + prgSize, offset + prgSize + chrSize);
        return new Cartridge(header, MapperFactory.create(header, prgRom, chrRom), trainer);
    }

    // Resolves iNES nametable wiring. Mapper 218 reuses the four-screen bit to
    // select one-screen mirroring, with bit 0 choosing the lower or upper page.
    private Mirroring mirroring(int flags6, int mapperNumber) {
        if (mapperNumber == 218) {
            if ((flags6 & 0x08) != 0) {
                return (flags6 & 0x01) != 0 ? Mirroring.ONE_SCREEN_UPPER : Mirroring.ONE_SCREEN_LOWER;
            }
            return (flags6 & 0x01) != 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
        }
        // For every other mapper, the four-screen bit overrides the vertical/horizontal bit 0.
        if ((flags6 & 0x08) != 0) {
            return Mirroring.FOUR_SCREEN;
        }
        return (flags6 & 0x01) != 0 ? Mirroring.VERTICAL : Mirroring.HORIZONTAL;
    }

    public static boolean isFamicomDiskSystemImage(byte[] rom) {
        return FdsDiskImage.isImage(rom);
    }

    private Cartridge tryLoadRawNrom(byte[] rom) {
        // Only exactly 65536 bytes qualify: the first 32 KiB become PRG, the last 32 KiB CHR.
        if (rom.length != 0x10000) {
            return null;
        }
        // Vectors are little-endian at the end of the 32 KiB PRG half, which sits at CPU
        // $8000-$FFFF; bytes 0x00, 0x80 give 0x8000. Both must point into that range or the data
        // is not taken as raw NROM.
        int resetVector = (rom[0x7FFC] & 0xFF) | ((rom[0x7FFD] & 0xFF) << 8);
        int irqVector = (rom[0x7FFE] & 0xFF) | ((rom[0x7FFF] & 0xFF) << 8);
        if (resetVector < 0x8000 || irqVector < 0x8000) {
            return null;
        }

        byte[] prgRom = Arrays.copyOfRange(rom, 0, 0x8000);
        byte[] chrRom = Arrays.copyOfRange(rom, 0x8000, rom.length);
        // 32 KiB of CHR divided by 8192 yields 4 banks, stored as mapper 0.
        CartridgeHeader header = new CartridgeHeader(2, Math.max(1, chrRom.length / 8192),
                0, Mirroring.HORIZONTAL, false, false, false);
        return new Cartridge(header, MapperFactory.create(header, prgRom, chrRom));
    }

    private boolean hasINesHeader(byte[] rom) {
        return rom != null && rom.length >= HEADER_SIZE && rom[0] == 'N' && rom[1] == 'E'
                && rom[2] == 'S' && rom[3] == 0x1A;
    }

    private boolean isUnif(byte[] rom) {
        return rom != null && rom.length >= 32 && rom[0] == 'U' && rom[1] == 'N'
                && rom[2] == 'I' && rom[3] == 'F';
    }

    // Parses UNIF chunks and normalizes them to a Cartridge. Only the
    // UNL-AC08 board is supported.
    private Cartridge loadUnif(byte[] rom) {
        // Sixteen slots because the fourth ID character is parsed as one hex digit, 0 to F.
        byte[][] prgByChip = new byte[16][];
        byte[][] chrByChip = new byte[16][];
        Mirroring mirroring = Mirroring.HORIZONTAL;
        String board = null;

        // Each chunk is a 4-byte ASCII ID plus a 32-bit little-endian length, then its data.
        int offset = 32;
        while (offset + 8 <= rom.length) {
            String id = new String(rom, offset, 4, StandardCharsets.US_ASCII);
            int size = (rom[offset + 4] & 0xFF) | ((rom[offset + 5] & 0xFF) << 8)
                    | ((rom[offset + 6] & 0xFF) << 16) | ((rom[offset + 7] & 0xFF) << 24);
            offset += 8;
            // A length with the top bit set shifts into a negative int and is rejected here along
            // with overruns.
            if (size < 0 || offset + size > rom.length) {
                throw new IllegalArgumentException("Chunk UNIF truncado");
            }
            if ("MAPR".equals(id)) {
                board = zeroTerminatedAscii(rom, offset, size);
            } else if (id.startsWith("PRG")) {
                // "PRG1" gives slot 1; a non-hex character gives -1 and the chunk is skipped; a
                // repeated ID replaces the earlier data.
                int bank = Character.digit(id.charAt(3), 16);
                if (bank >= 0) {
                    prgByChip[bank] = Arrays.copyOfRange(rom, offset, offset + size);
                }
            } else if (id.startsWith("CHR")) {
                int bank = Character.digit(id.charAt(3), 16);
                if (bank >= 0) {
                    chrByChip[bank] = Arrays.copyOfRange(rom, offset, offset + size);
                }
            } else if ("MIRR".equals(id) && size > 0) {
                // Only bit 0 of the first MIRR byte is used: 0 horizontal, 1 vertical.
                mirroring = (rom[offset] & 0x01) == 0 ? Mirroring.HORIZONTAL : Mirroring.VERTICAL;
            }
            // Unrecognized chunks are skipped by their declared length.
            offset += size;
        }

        // Without a MAPR chunk, board stays null and the message shows null.
        if (!"UNL-AC08".equals(board)) {
            throw new IllegalArgumentException("Mapper UNIF no soportado: " + board);
        }

        // Chunks join in slot order and empty slots are skipped, so PRG0 and PRG2 end up adjacent.
        byte[] prg = concatChunks(prgByChip);
        byte[] chr = concatChunks(chrByChip);
        // UNL-AC08 is passed to MapperFactory under the internal mapper number 42008.
        CartridgeHeader header = new CartridgeHeader(Math.max(1, prg.length / 16384),
                chr.length / 8192, 42008, mirroring, false, false, false);
        return new Cartridge(header, MapperFactory.create(header, prg, chr));
    }

    private static String zeroTerminatedAscii(byte[] rom, int offset, int size) {
        int end = offset;
        // Stops at the first NUL or the chunk end; "UNL-AC08" followed by a NUL yields "UNL-AC08".
        while (end < offset + size && rom[end] != 0) {
            end++;
        }
        return new String(rom, offset, end - offset, StandardCharsets.US_ASCII);
    }

    private static byte[] concatChunks(byte[][] chunks) {
        // First pass sums the lengths so the second pass can copy into one exactly sized array.
        int total = 0;
        for (byte[] chunk : chunks) {
            if (chunk != null) {
                total += chunk.length;
            }
        }
        byte[] out = new byte[total];
        int at = 0;
        for (byte[] chunk : chunks) {
            if (chunk != null) {
                System.arraycopy(chunk, 0, out, at, chunk.length);
                at += chunk.length;
            }
        }
        return out;
    }

    private boolean hasDirtyLegacyHeader(int flags7, byte[] rom) {
        // With bits 2-3 clear, the header is treated as classic iNES and never dirty.
        if ((flags7 & 0x0C) == 0) {
            return false;
        }
        // Any nonzero byte in 12 to 15 marks the header dirty, so flags7 is not trusted.
        for (int i = 12; i < HEADER_SIZE; i++) {
            if (rom[i] != 0) {
                return true;
            }
        }
        // Example: flags7 0x44 with bytes 12 to 15 zero has low nibble 0x04 and counts as dirty.
        return (flags7 & 0x0F) == 0x04;
    }

    private int prgRomBanks(int prgLsb, int nobn, boolean nes2Format) {
        if (!nes2Format) {
            return prgLsb;
        }
        // The low nibble of byte 9 supplies PRG bank bits 8-11; rom[4] 0x20 with nobn 0x01 gives
        // 0x120 = 288 banks. A nibble of 0x0F is rejected.
        int msb = nobn & 0x0F;
        if (msb == 0x0F) {
            throw new IllegalArgumentException("NES 2.0 PRG ROM con tamano exponent/multiplier no soportado todavia");
        }
        return prgLsb | (msb << 8);
    }

    private int chrRomBanks(int chrLsb, int nobn, boolean nes2Format) {
        if (!nes2Format) {
            return chrLsb;
        }
        // The high nibble of byte 9 supplies CHR bank bits 8-11, with 0x0F rejected as for PRG.
        int msb = (nobn >>> 4) & 0x0F;
        if (msb == 0x0F) {
            throw new IllegalArgumentException("NES 2.0 CHR ROM con tamano exponent/multiplier no soportado todavia");
        }
        return chrLsb | (msb << 8);
    }

    private int mapperNumber(int flags6, int flags7, int noen, boolean nes2Format, boolean dirtyHeader) {
        if (dirtyHeader) {
            // A dirty header drops the flags7 nibble, leaving mappers 0 to 15.
            return (flags6 >>> 4) & 0x0F;
        }
        // Example: flags6 0x10 and flags7 0x40 give 0x41 = 65; with NES 2.0 and noen 0x01 the
        // result becomes 0x141 = 321.
        int mapper = ((flags6 >>> 4) & 0x0F) | (flags7 & 0xF0);
        if (nes2Format) {
            mapper |= (noen & 0x0F) << 8;
        }
        return mapper;
    }
}
