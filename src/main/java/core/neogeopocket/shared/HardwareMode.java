/*
 * Two hardware families; each carries the short label used in debug output, and its name is stored
 * in save-state headers.
 */
package core.neogeopocket.shared;

/** Active Neo Geo Pocket hardware family. */
public enum HardwareMode {
    MONOCHROME("NGP"),
    COLOR("NGPC");

    private final String displayName;

    HardwareMode(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
