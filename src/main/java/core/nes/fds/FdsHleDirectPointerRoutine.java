/*
 * Installs a 6502 helper that reads the return address two stack levels up ($0103,X/$0104,X after
 * TSX) and advances it by 2. It then copies the two bytes following that call site into $00/$01,
 * so the outer routine returns past that inline pointer.
 */
package core.nes.fds;

final class FdsHleDirectPointerRoutine {
    static final int FETCH_DIRECT_POINTER = 0xE844;

    private FdsHleDirectPointerRoutine() {
    }

    static void install(byte[] bios) {
        FdsHleBiosProgram.at(FETCH_DIRECT_POINTER)
                .emit(0xBA)
                .emit(0xBD, 0x03, 0x01)
                .emit(0x85, 0x05)
                .emit(0xBC, 0x04, 0x01)
                .emit(0x84, 0x06)
                .emit(0x18)
                .emit(0x69, 0x02)
                .branch(0x90, "storeReturnHigh")
                .emit(0xC8)
                .label("storeReturnHigh")
                .emit(0x9D, 0x03, 0x01)
                .emit(0x98)
                .emit(0x9D, 0x04, 0x01)
                .emit(0xA0, 0x01)
                .emit(0xB1, 0x05)
                .emit(0x85, 0x00)
                .emit(0xC8)
                .emit(0xB1, 0x05)
                .emit(0x85, 0x01)
                .emit(0x60)
                .install(bios);
    }

}
