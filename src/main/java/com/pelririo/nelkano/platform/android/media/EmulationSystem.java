/*
 * Lists the known emulated systems and maps free-form names onto them.
 */
package com.pelririo.nelkano.platform.android.media;

/** Hardware architectures known to the platform. */
public enum EmulationSystem {
    NONE,
    NDS,
    N3DS,
    OTHER;

    public boolean hasDualScreens() {
        return this == NDS || this == N3DS;
    }

    /**
     * Only whole names match, ignoring case: "3ds" gives N3DS and a blank string gives NONE, but "
     * NDS " with spaces gives OTHER.
     */
    public static EmulationSystem fromName(String value) {
        if (value == null) return NONE;
        if ("NDS".equalsIgnoreCase(value)) return NDS;
        if ("N3DS".equalsIgnoreCase(value) || "3DS".equalsIgnoreCase(value)) return N3DS;
        return value.trim().isEmpty() || "NONE".equalsIgnoreCase(value) ? NONE : OTHER;
    }
}
