/*
 * Seeds zero page, stack page, PPU control/mask and disk-controller registers with fixed startup
 * values through the loader target.
 */
package core.nes.fds;

public final class FdsHleBiosWorkRam {
    private FdsHleBiosWorkRam() {
    }

    public static void seed(FdsDiskFileLoader.Target target) {
        target.writeCpu(0x0300, 0x7D);
        target.writeCpu(0x0301, 0x00);
        target.writeCpu(0x0302, 0xFF);
        target.writeCpu(0x00F9, 0xFF);
        target.writeCpu(0x00FA, 0x2E);
        target.writeCpu(0x00FB, 0x00);
        target.writeCpu(0x00FC, 0x00);
        target.writeCpu(0x00FD, 0x00);
        target.writeCpu(0x00FE, 0x06);
        target.writeCpu(0x00FF, 0x10);
        // NMI mode $C0 sends NMIs through $DFFA. IRQ mode $80 masks to $80, which matches none of
        // the stub's compares, so IRQs take the acknowledge-and-return path.
        target.writeCpu(0x0100, 0xC0);
        target.writeCpu(0x0101, 0x80);
        target.writeCpu(0x0102, 0x35);
        target.writeCpu(0x0103, 0xAC);
        target.writeCpu(0x2000, 0x10);
        target.writeCpu(0x2001, 0x06);
        target.writeCpu(0x4023, 0x01);
        target.writeCpu(0x4025, 0x2E);
    }
}
