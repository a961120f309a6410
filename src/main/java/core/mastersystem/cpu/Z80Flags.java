package core.mastersystem.cpu;

/** Banderas del registro F: S Z 5 H 3 P/V N C. */
final class Z80Flags {
    static final int S = 0x80;
    static final int Z = 0x40;
    /**
     * Y and X are the undocumented bits 5 and 3.
     */
    static final int Y = 0x20;
    static final int H = 0x10;
    static final int X = 0x08;
    static final int PV = 0x04;
    static final int N = 0x02;
    static final int C = 0x01;

    private Z80Flags() {}
}
