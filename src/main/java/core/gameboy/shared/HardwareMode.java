/*
 * Lists the two supported hardware modes, each with a label for display.
 */
package core.gameboy.shared;

public enum HardwareMode {
    DMG("DMG"),
    CGB("CGB");

    private final String displayName;

    HardwareMode(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
