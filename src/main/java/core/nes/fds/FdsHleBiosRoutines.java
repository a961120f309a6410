/*
 * Installs every helper routine into one shared BIOS image by calling each routine class's
 * installer in a fixed order. Where two installers write the same address, the byte from the later
 * call remains.
 */
package core.nes.fds;

final class FdsHleBiosRoutines {
    private FdsHleBiosRoutines() {
    }

    static void install(byte[] bios) {
        FdsHleTimingRoutines.install(bios);
        FdsHleDisplayRoutines.install(bios);
        FdsHleResetRoutine.install(bios);
        FdsHleDiskAccessRoutines.install(bios);
        FdsHleDiskTransferRoutines.install(bios);
        FdsHleDirectPointerRoutine.install(bios);
        FdsHleMemoryRoutines.install(bios);
        FdsHleSpriteRoutine.install(bios);
        FdsHleObjectRoutine.install(bios);
        FdsHleScrollRoutine.install(bios);
        FdsHleInputRoutines.install(bios);
        FdsHleVramStructRoutine.install(bios);
        FdsHleVramBufferRoutine.install(bios);
        FdsHleVramFillRoutine.install(bios);
        FdsHleTilesetRoutine.install(bios);
    }
}
