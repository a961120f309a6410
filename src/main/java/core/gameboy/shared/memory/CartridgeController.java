/*
 * Maps a cartridge's ROM and external RAM into the CPU's 16KiB ROM windows and the RAM window,
 * keeping every mapper's bank state in one object. writeControl turns control writes into romBank,
 * ramBank, enable flags and per-mapper registers. readLowerRom, readSwitchableRom and the
 * external-RAM methods then turn that state into offsets into cartridge ROM or the eram array.
 * Each of these methods tests cartridge features in a fixed order and the first match wins, so a
 * nonzero unlicensed board number overrides every other mapper check. Battery saves append the RTC
 * state after the RAM bytes.
 */
package core.gameboy.shared.memory;

import core.gameboy.shared.cartridge.Cartridge;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;

final class CartridgeController implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Cartridge cartridge;
    /**
     * External RAM, filled with 0xFF until a save is loaded, and passed by reference to the HuC1,
     * HuC3, MBC7 and camera register objects on each access that needs it.
     */
    private final byte[] eram;
    private final Huc1Registers huc1Registers = new Huc1Registers();
    private final Huc3Registers huc3Registers = new Huc3Registers();
    private final Mbc7Registers mbc7Registers = new Mbc7Registers();
    private final PocketCameraRegisters pocketCameraRegisters = new PocketCameraRegisters();
    private final Tama5Registers tama5Registers = new Tama5Registers();
    private final SintaxRegisters sintaxRegisters = new SintaxRegisters();
    /**
     * Raw bank number as last written; masking, the zero-to-one rule and wrapping to the ROM size
     * happen in effectiveRomBank and the read paths. Starting at 1 makes the switchable window
     * begin past bank 0.
     */
    private int romBank = 1;
    private boolean ramEnabled;
    private int ramBank;
    private int mbc1HighBits;
    private int mbc1Mode;
    /**
     * -1 while RAM is selected; otherwise the MBC3 select value above the RAM range, of which only
     * 0x08 to 0x0C reach the clock.
     */
    private int rtcRegister = -1;
    private Mbc3Rtc mbc3Rtc;
    /**
     * This field and the three below it are read only by readObject, to build mbc3Rtc when a
     * deserialized state needs an RTC but has none.
     */
    private long rtcBaseEpochSeconds = System.currentTimeMillis() / 1000L;
    private final int[] latchedRtc = new int[5];
    private boolean rtcLatched;
    private int rtcLatchWrite;
    /**
     * Outer bank offset counted in 16KiB banks and always even, because writeControl doubles the
     * written value; ntBankMask limits the inner bank and ntSwapped reorders its bits.
     */
    private int ntOuterBank;
    private int ntBankMask = 31;
    private boolean ntSwapped;
    private int lasamaOuterBank;
    /**
     * Used only on the hasSachenMmc1 path: bits set in sachenBankMask take their value from
     * sachenBaseBank instead of the requested bank.
     */
    private int sachenBaseBank;
    private int sachenBankMask;
    private boolean mbc7SensorEnabled;
    /**
     * When true, the RAM window reaches the camera registers instead of eram.
     */
    private boolean pocketCameraRegistersSelected;

    /**
     * MBC2 gets a fixed 512-byte array whatever the header says, and a negative RAM size becomes
     * an empty array. mbc3Rtc exists only when hasRtc is true, and the RTC read and write paths
     * check hasRtc before using it.
     */
    CartridgeController(Cartridge cartridge) {
        this.cartridge = cartridge;
        this.eram = new byte[Math.max(0, cartridge.hasMbc2() ? 0x200 : cartridge.getRamSizeBytes())];
        Arrays.fill(eram, (byte) 0xFF);
        if (cartridge.hasRtc()) {
            mbc3Rtc = new Mbc3Rtc();
        }
    }

    /**
     * address is used directly as the offset inside the bank. Board 1 takes its fixed bank from
     * ntOuterBank, e.g. ntOuterBank 6 on a 64-bank ROM reads from 6 * 0x4000. Board 3 steps in
     * 64KiB outer blocks. Ordinary mappers use lowerRomBank, which is 0 except in MBC1 mode 1.
     */
    int readLowerRom(int address) {
        if (cartridge.getUnlicensedBoard() == 1) {
            int rom32Banks = Math.max(1, cartridge.getRomLength() / 0x4000);
            int bank = ntOuterBank % rom32Banks;
            return cartridge.readRom(bank * 0x4000 + address);
        }
        if (cartridge.getUnlicensedBoard() == 3) {
            return cartridge.readRom((lasamaOuterBank * 0x10000) + address);
        }
        if (cartridge.hasSachenMmc1()) {
            return readSachen(address);
        }
        if (cartridge.hasWisdomTree()) {
            return readWisdomTree(address);
        }
        return cartridge.readRom(lowerRomBank() * 0x4000 + address);
    }

    /**
     * Subtracting 0x4000 turns a 0x4000-0x7FFF CPU address into an offset within the chosen 16KiB
     * bank. The unlicensed and Sintax paths reduce the bank modulo the ROM's bank count, with a
     * floor of 1 so a ROM shorter than one bank cannot divide by zero.
     */
    int readSwitchableRom(int address) {
        if (cartridge.getUnlicensedBoard() != 0) {
            // Board 3 adds four banks per outer block: lasamaOuterBank 1 and romBank 2 give bank
            // 6, matching the 64KiB step in readLowerRom.
            int bank = cartridge.getUnlicensedBoard() == 3
                    ? lasamaOuterBank * 4 + romBank
                    : romBank;
            if (cartridge.getUnlicensedBoard() == 1) {
                if (ntSwapped) {
                    // Exchange bank bits 1<->2 and 3<->4
                    bank = (bank & ~0x1E)
                            | ((bank & 0x02) << 1)
                            | ((bank & 0x04) >> 1)
                            | ((bank & 0x08) << 1)
                            | ((bank & 0x10) >> 1);
                }
                // The swap runs before the mask and ntOuterBank is added last. With ntSwapped,
                // bank 0x0A (bits 1 and 3) becomes 0x14 (bits 2 and 4). Without the swap, mask 7
                // and outer 6 turn romBank 9 into 6 + 1 = 7.
                bank = ntOuterBank + (bank & ntBankMask);
            }
            int mapped = bank % Math.max(1, cartridge.getRomLength() / 0x4000);
            return cartridge.readRom(mapped * 0x4000 + address - 0x4000);
        }
        if (cartridge.hasSintax()) {
            int mapped = sintaxRegisters.bank() % Math.max(1, cartridge.getRomLength() / 0x4000);
            // The bank comes from sintaxRegisters rather than romBank, and each ROM byte passes
            // through sintaxRegisters.decode after it is read.
            return sintaxRegisters.decode(cartridge.readRom(mapped * 0x4000 + address - 0x4000));
        }
        if (cartridge.hasSachenMmc1()) {
            return readSachen(address);
        }
        if (cartridge.hasWisdomTree()) {
            return readWisdomTree(address);
        }
        return cartridge.readRom(effectiveRomBank() * 0x4000 + (address - 0x4000));
    }

    /**
     * Each mapper block returns when it is done, so exactly one branch handles a write. The
     * MBC5/camera block comes last, and a cartridge matching none of the predicates ignores the
     * write.
     */
    void writeControl(int address, int value) {
        if (cartridge.getUnlicensedBoard() != 0) {
            switch (cartridge.getUnlicensedBoard()) {
                case 1 -> {
                    // A bank of 0 is stored as 1. In the 0x5000-0x5FFF range, the low two address
                    // bits choose the outer bank, mask or swap register.
                    if (address >= 0x2000 && address < 0x4000) {
                        int bank = value & 0x1F;
                        romBank = bank == 0 ? 1 : bank;
                    } else if ((address & 0xF000) == 0x5000) {
                        switch (address & 3) {
                            case 1 -> ntOuterBank = (value & 0x3F) * 2;
                            case 2 -> {
                                // Only the low nibble matters; any pattern other than the four
                                // listed restores the full 5-bit mask.
                                switch (value & 0x0F) {
                                    case 0x08 -> ntBankMask = 15;
                                    case 0x0C -> ntBankMask = 7;
                                    case 0x0E -> ntBankMask = 3;
                                    case 0x0F -> ntBankMask = 1;
                                    default -> ntBankMask = 31;
                                }
                            }
                            case 3 -> ntSwapped = (value & 0x10) != 0;
                        }
                    }
                }
                case 2 -> {
                    if (address == 0x2000) {
                        // Stored unmasked and kept even when it is 0; readSwitchableRom wraps it
                        // to the ROM size.
                        romBank = value;
                    }
                }
                case 3 -> {
                    if (address == 0x2080) {
                        romBank = value & 0x03;
                    } else if (address == 0x6000 && (value & 0x80) == 0) {
                        // The outer bank latches only at exactly 0x6000 with bit 7 of the value
                        // clear, and it takes bit 1 of the value.
                        lasamaOuterBank = (value >> 1) & 0x01;
                    }
                }
            }
            return;
        }
        if (cartridge.hasSintax()) {
            // sintaxRegisters sees every write first. The controller then mirrors the RAM enable
            // and RAM bank itself, but skips addresses where (address & 0xF0F0) is 0x5010, so
            // those writes reach only sintaxRegisters.
            sintaxRegisters.write(address, value);
            if (address < 0x2000) {
                ramEnabled = (value & 0x0F) == 0x0A;
            } else if (address >= 0x4000 && address < 0x6000 && (address & 0xF0F0) != 0x5010) {
                ramBank = value & 0x0F;
            }
            return;
        }
        if (cartridge.hasSachenMmc1()) {
            // A write of 0 selects bank 1. The base register (below 0x2000) and the mask register
            // (0x4000-0x5FFF) accept writes only while bits 4 and 5 of romBank are both set, for
            // example after 0x30 is written to the bank register.
            if (address >= 0x2000 && address < 0x4000) {
                int bank = value;
                romBank = bank == 0 ? 1 : bank;
            } else if ((romBank & 0x30) == 0x30) {
                if (address < 0x2000) {
                    sachenBaseBank = value;
                } else if (address < 0x6000) {
                    sachenBankMask = value;
                }
            }
            return;
        }
        if (cartridge.hasWisdomTree()) {
            // The bank number is the low byte of the write address and the written value is
            // ignored; readWisdomTree treats it as a 32KiB bank.
            romBank = address & 0xFF;
            return;
        }
        if (cartridge.hasMbc1CompatibleBanking()) {
            // romBank keeps the raw 5 bits, zero included, because effectiveRomBank applies the
            // zero-to-one rule after choosing 4 or 5 bits. The 2-bit register feeds both the upper
            // ROM bits and the RAM bank, and mbc1Mode decides which windows use it.
            if (address < 0x2000) {
                ramEnabled = (value & 0x0F) == 0x0A;
            } else if (address < 0x4000) {
                romBank = value & 0x1F;
            } else if (address < 0x6000) {
                mbc1HighBits = value & 0x03;
                ramBank = mbc1HighBits;
            } else {
                mbc1Mode = value & 0x01;
            }
            return;
        }
        if (cartridge.hasMbc2()) {
            if (address < 0x4000) {
                // Address bit 8 splits the range: when clear the write sets the RAM enable, and
                // when set it selects a 4-bit ROM bank, with 0 turned into 1.
                if ((address & 0x100) == 0) {
                    ramEnabled = (value & 0x0F) == 0x0A;
                } else {
                    romBank = value & 0x0F;
                    if (romBank == 0) {
                        romBank = 1;
                    }
                }
            }
            return;
        }
        if (cartridge.hasHuc1()) {
            if (address < 0x2000) {
                // This branch never sets ramEnabled; the write only switches the RAM window
                // between RAM and infrared mode, and HuC1 RAM access does not check the enable.
                huc1Registers.writeSelect(value);
            } else if (address < 0x4000) {
                romBank = value & 0x3F;
            } else if (address < 0x6000) {
                ramBank = value & 0x03;
            }
            return;
        }
        if (cartridge.hasMbc3()) {
            if (address < 0x2000) {
                ramEnabled = (value & 0x0F) == 0x0A;
            } else if (address < 0x4000) {
                // MBC30 keeps 8 bank bits and plain MBC3 keeps 7; bank 0 is stored as 1.
                romBank = value & (cartridge.hasMbc30() ? 0xFF : 0x7F);
                if (romBank == 0) {
                    romBank = 1;
                }
            } else if (address < 0x6000) {
                // Values up to 3 (7 on MBC30) select RAM and clear rtcRegister. Larger values
                // select an RTC register and leave ramBank unchanged. For example, 0x08 reads the
                // first clock register, while 0x05 on plain MBC3 makes the window read 0xFF.
                int selected = value & 0x0F;
                int maxRamRtc = cartridge.hasMbc30() ? 7 : 3;
                if (selected <= maxRamRtc) {
                    ramBank = selected;
                    rtcRegister = -1;
                } else {
                    rtcRegister = selected;
                }
            } else if (mbc3Rtc != null) {
                mbc3Rtc.latch(value);
            }
            return;
        }
        if (cartridge.hasHuc3()) {
            if (address < 0x2000) {
                huc3Registers.writeSelect(value);
            } else if (address < 0x4000) {
                romBank = value & 0x7F;
            } else if (address < 0x6000) {
                ramBank = value & 0x03;
            }
            return;
        }
        // For these two cartridge types only the RAM enable responds; there is no bank switching.
        if (cartridge.getCartridgeType() == 0x08 || cartridge.getCartridgeType() == 0x09) {
            if (address < 0x2000) {
                ramEnabled = (value & 0x0F) == 0x0A;
            }
            return;
        }
        if (cartridge.hasMbc7()) {
            if (address < 0x2000) {
                ramEnabled = (value & 0x0F) == 0x0A;
            } else if (address < 0x3000) {
                romBank = (romBank & 0x100) | (value & 0xFF);
            } else if (address < 0x4000) {
                romBank = ((value & 0x01) << 8) | (romBank & 0xFF);
            } else if (address < 0x6000) {
                // The sensor registers appear in the RAM window only after exactly 0x40 is
                // written; any other value hides them.
                mbc7SensorEnabled = (value & 0xFF) == 0x40;
            }
            return;
        }
        if (cartridge.hasMbc5() || cartridge.hasGameBoyCamera()) {
            if (address < 0x2000) {
                ramEnabled = (value & 0x0F) == 0x0A;
            } else if (address < 0x3000) {
                romBank = (romBank & 0x100) | (value & 0xFF);
            } else if (address < 0x4000) {
                romBank = ((value & 0x01) << 8) | (romBank & 0xFF);
            } else if (address < 0x6000) {
                if (cartridge.hasGameBoyCamera()) {
                    // For the camera, bit 4 chooses the registers over RAM, and the low nibble is
                    // kept as the RAM bank either way.
                    pocketCameraRegistersSelected = (value & 0x10) != 0;
                    ramBank = value & 0x0F;
                } else {
                    ramBank = value & mbc5RamBankMask();
                }
            }
        }
    }

    private int readWisdomTree(int address) {
        // Banks here are 32KiB and the address is not rebased. The lower window therefore sees the
        // first half of the selected bank, and the switchable window sees the second half.
        int bankCount = Math.max(1, cartridge.getRomLength() / 0x8000);
        return cartridge.readRom(Math.floorMod(romBank, bankCount) * 0x8000 + address);
    }

    private int readSachen(int address) {
        int base = address < 0x4000 ? 0 : romBank;
        // Mask bits come from sachenBaseBank and all other bits from the requested bank: mask
        // 0x30, base 0x10 and romBank 0x25 give 0x05 | 0x10 = 0x15. The lower window starts from
        // bank 0, so it sees only the base bits.
        int bank = ((base & ~sachenBankMask) | (sachenBankMask & sachenBaseBank))
                % Math.max(1, cartridge.getRomLength() / 0x4000);
        int offset = address & 0x3FFF;
        // Only lower-window addresses 0x0100-0x01FF are remapped through
        // Cartridge.sachenHeaderAddress; switchable addresses never match because their high byte
        // is 0x40 or more.
        if ((address & 0xFF00) == 0x0100) {
            offset = Cartridge.sachenHeaderAddress(offset);
        }
        return cartridge.readRom(bank * 0x4000 + offset);
    }

    /**
     * HuC1, HuC3 and TAMA5 handle the window themselves. Camera registers, or 0x00 while the
     * camera is busy, take precedence over RAM even when RAM is disabled. The offset math treats
     * address as already relative to the 8KiB window.
     */
    int readExternalRam(int address) {
        if (cartridge.hasHuc1()) return huc1Registers.read(address, eram, effectiveRamBank());
        if (cartridge.hasHuc3()) return huc3Registers.read(address, eram, effectiveRamBank());
        if (cartridge.hasTama5()) return tama5Registers.read(address);
        if (cartridge.hasGameBoyCamera() && pocketCameraRegistersSelected) return pocketCameraRegisters.read(address);
        if (cartridge.hasGameBoyCamera() && pocketCameraRegisters.busy()) return 0x00;
        if (!ramEnabled && !cartridge.hasGameBoyCamera()) return 0xFF;
        // MBC2 stores only a low nibble, so the high nibble reads as 1s; the 0x1FF mask repeats
        // the 512 bytes across the window.
        if (cartridge.hasMbc2()) return (eram[address & 0x01FF] & 0x0F) | 0xF0;
        if (cartridge.hasMbc7()) return mbc7SensorEnabled ? mbc7Registers.read(address) : 0xFF;
        if (cartridge.hasRtc() && rtcRegister >= 0x08 && rtcRegister <= 0x0C) {
            return mbc3Rtc.read(rtcRegister - 0x08);
        }
        // An MBC3 select outside 0x08-0x0C reads 0xFF. Otherwise bank 2 and address 0x0010 read
        // eram[0x4010], and an offset past the array reads 0xFF.
        if (eram.length == 0 || cartridge.hasMbc3() && rtcRegister >= 0) return 0xFF;
        int offset = effectiveRamBank() * 0x2000 + address;
        return offset < eram.length ? eram[offset] & 0xFF : 0xFF;
    }

    /**
     * Follows the same order as readExternalRam, except that the ramEnabled check has no camera
     * exemption here, so camera RAM writes need the enable while camera RAM reads do not.
     */
    void writeExternalRam(int address, int value) {
        if (cartridge.hasHuc1()) {
            huc1Registers.write(address, value, eram, effectiveRamBank());
            return;
        }
        if (cartridge.hasHuc3()) {
            huc3Registers.write(address, value, eram, effectiveRamBank());
            return;
        }
        if (cartridge.hasTama5()) {
            tama5Registers.write(address, value);
            return;
        }
        if (cartridge.hasGameBoyCamera() && pocketCameraRegistersSelected) {
            pocketCameraRegisters.write(address, value);
            return;
        }
        if (cartridge.hasGameBoyCamera() && pocketCameraRegisters.busy()) return;
        if (!ramEnabled) return;
        // While a non-clock register is selected, the write is dropped, so it cannot land in the
        // RAM bank that was selected earlier.
        if (cartridge.hasMbc3() && rtcRegister >= 0) {
            if (!cartridge.hasRtc() || rtcRegister < 0x08 || rtcRegister > 0x0C) return;
        }
        if (cartridge.hasMbc2()) {
            // Only the low nibble is stored; readExternalRam fills in the high bits.
            eram[address & 0x01FF] = (byte) (value & 0x0F);
            return;
        }
        if (cartridge.hasMbc7()) {
            if (mbc7SensorEnabled) {
                mbc7Registers.write(address, value, eram);
            }
            return;
        }
        if (cartridge.hasRtc() && rtcRegister >= 0x08 && rtcRegister <= 0x0C) {
            mbc3Rtc.write(rtcRegister - 0x08, value);
            return;
        }
        if (eram.length == 0) return;
        int offset = effectiveRamBank() * 0x2000 + address;
        if (offset < eram.length) {
            eram[offset] = (byte) value;
        }
    }

    /**
     * Tilt, camera timing and camera frames reach their register objects only when the cartridge
     * has that hardware; tickCamera also hands over eram.
     */
    void setTilt(int x, int y) {
        if (cartridge.hasMbc7()) {
            mbc7Registers.setTilt(x, y);
        }
    }

    void tickCamera(int cycles) {
        if (cartridge.hasGameBoyCamera()) pocketCameraRegisters.tick(cycles, eram);
    }

    boolean cameraRequested() {
        return cartridge.hasGameBoyCamera() && pocketCameraRegisters.requested();
    }

    void cameraFrame(int width, int height, int[] mono) {
        if (cartridge.hasGameBoyCamera()) pocketCameraRegisters.frame(width, height, mono);
    }

    /**
     * Returns a new array, so callers cannot change eram through it.
     */
    byte[] getExternalRamCopy() {
        return Arrays.copyOf(eram, eram.length);
    }

    /**
     * Copies at most eram.length bytes; a shorter array leaves the remaining bytes unchanged, and
     * null is ignored.
     */
    void loadExternalRam(byte[] data) {
        if (data != null) {
            System.arraycopy(data, 0, eram, 0, Math.min(data.length, eram.length));
        }
    }

    /**
     * An RTC counts as saveable state even when there is no RAM.
     */
    boolean hasBatteryBackedRam() {
        return cartridge.hasBattery() && (eram.length > 0 || cartridge.hasRtc());
    }

    /**
     * With 8KiB of RAM and an RTC, the save is 8240 bytes: the RAM followed by
     * mbc3Rtc.batteryData. Without an RTC it is just the RAM copy.
     */
    byte[] getBatterySaveCopy() {
        if (mbc3Rtc == null) return getExternalRamCopy();
        // RTC state is appended as a 48-byte trailer after the RAM contents
        byte[] save = Arrays.copyOf(eram, eram.length + 48);
        System.arraycopy(mbc3Rtc.batteryData(), 0, save, eram.length, 48);
        return save;
    }

    /**
     * loadExternalRam takes only the first eram.length bytes, so the trailer never spills into
     * RAM. With 8KiB of RAM, an 8236- or 8240-byte file restores the clock; any other length
     * restores RAM only.
     */
    void loadBatterySave(byte[] data) {
        loadExternalRam(data);
        // Accept either a 48-byte or a 44-byte RTC trailer
        if (mbc3Rtc != null && data != null
                && (data.length == eram.length + 48 || data.length == eram.length + 44)) {
            mbc3Rtc.loadBatteryData(Arrays.copyOfRange(data, eram.length, data.length));
        }
    }

    boolean isCgbCapable() {
        return cartridge.isCgb();
    }

    /**
     * MBC1 applies the zero fix after masking: mbc1HighBits 1 with romBank 0 gives (1 << 5) | 1 =
     * 33. On a multicart, romBank 0x10 masks to 0, becomes 1, and gives (1 << 4) | 1 = 17. The
     * final floorMod wraps banks past the end of the ROM.
     */
    int effectiveRomBank() {
        if (cartridge.hasTama5()) {
            return Math.floorMod(tama5Registers.romBank(), Math.max(1, cartridge.getMappedRomBankCount()));
        }
        int bank = romBank;
        if (cartridge.hasMbc1CompatibleBanking()) {
            int bits = cartridge.isMbc1Multicart() ? 4 : 5;
            int mask = cartridge.isMbc1Multicart() ? 0x0F : 0x1F;
            int low = bank & mask;
            if (low == 0) {
                low = 1;
            }
            bank = ((mbc1HighBits & 0x03) << bits) | low;
        } else if (cartridge.hasHuc1()) {
            bank &= 0x3F;
        } else if (cartridge.hasMbc3() || cartridge.hasHuc3()) {
            bank &= cartridge.hasMbc30() ? 0xFF : 0x7F;
            // HuC3 keeps bank 0 selectable; only MBC3 turns it into 1.
            if (cartridge.hasMbc3() && bank == 0) bank = 1;
        } else if (cartridge.hasMbc5() || cartridge.hasGameBoyCamera() || cartridge.hasMbc7()) {
            bank &= 0x1FF;
        }
        return Math.floorMod(bank, Math.max(1, cartridge.getMappedRomBankCount()));
    }

    /**
     * MBC1 mode 0 pins RAM to bank 0 even though ramBank tracks the high bits. Otherwise ramBank
     * wraps to the bank count, so ramBank 5 with 4 banks gives 1, and a count of 0 is treated as
     * 1.
     */
    int effectiveRamBank() {
        if (cartridge.hasMbc2()) return 0;
        if (cartridge.hasMbc1CompatibleBanking() && mbc1Mode == 0) return 0;
        int banks = Math.max(1, cartridge.getRamBankCount());
        return Math.floorMod(ramBank, banks);
    }

    /**
     * In MBC1 mode 1 the high bits also bank the lower window: mbc1HighBits 2 gives bank 64, or 32
     * on a multicart, before wrapping.
     */
    private int lowerRomBank() {
        if (cartridge.hasMbc1CompatibleBanking() && mbc1Mode == 1) {
            int bits = cartridge.isMbc1Multicart() ? 4 : 5;
            return Math.floorMod(mbc1HighBits << bits, Math.max(1, cartridge.getMappedRomBankCount()));
        }
        return 0;
    }

    /**
     * RTC shows the selected register in hex, or none while RAM is selected.
     */
    String debugSummary() {
        return String.format(
                "ROM bank=%d RAM bank=%d RTC=%s RAM=%s save=%s",
                effectiveRomBank(),
                effectiveRamBank(),
                rtcRegister >= 0 ? String.format("%02X", rtcRegister) : "none",
                externalRamStatus(),
                hasBatteryBackedRam() ? "battery" : "none"
        );
    }

    /**
     * Cartridge types 0x1C to 0x1E limit the RAM bank to 3 bits; all others allow 4.
     */
    private int mbc5RamBankMask() {
        int type = cartridge.getCartridgeType();
        return type >= 0x1C && type <= 0x1E ? 0x07 : 0x0F;
    }

    /**
     * HuC1 reports its window mode instead of ramEnabled, which writeControl never sets for HuC1.
     */
    private String externalRamStatus() {
        if (cartridge.hasHuc1()) {
            return huc1Registers.infraredMode()
                    ? "ir"
                    : "on";
        }
        if (cartridge.hasHuc3()) {
            return "mapped";
        }
        if (cartridge.hasGameBoyCamera() && pocketCameraRegistersSelected) {
            return "camera";
        }
        return ramEnabled ? "on" : "off";
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Must run first: fromLegacy below reads the fields that default deserialization restores.
        in.defaultReadObject();
        // Older states kept RTC data in loose fields; rebuild the RTC from them
        if (cartridge.hasRtc() && mbc3Rtc == null) {
            mbc3Rtc = Mbc3Rtc.fromLegacy(rtcBaseEpochSeconds, latchedRtc, rtcLatched, rtcLatchWrite);
        }
    }
}
