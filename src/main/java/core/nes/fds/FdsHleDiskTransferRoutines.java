/*
 * Overwrites nine BIOS disk-transfer entry points with a single RTS each. Every address here is
 * one that FdsHleRawDiskRoutines.handles accepts.
 */
package core.nes.fds;

final class FdsHleDiskTransferRoutines {
    private FdsHleDiskTransferRoutines() {
    }

    static void install(byte[] bios) {
        FdsHleBiosWriter.writeRts(bios, 0xE64D);
        FdsHleBiosWriter.writeRts(bios, 0xE685);
        FdsHleBiosWriter.writeRts(bios, 0xE68F);
        FdsHleBiosWriter.writeRts(bios, 0xE6E3);
        FdsHleBiosWriter.writeRts(bios, 0xE706);
        FdsHleBiosWriter.writeRts(bios, 0xE778);
        FdsHleBiosWriter.writeRts(bios, 0xE794);
        FdsHleBiosWriter.writeRts(bios, 0xE7A3);
        FdsHleBiosWriter.writeRts(bios, 0xE7A7);
    }
}
