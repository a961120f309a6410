/*
 * States that the sender's link reports by name in the bridge snapshot, with BUSY, INCOMPATIBLE
 * and ERROR as its failure states.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

/** The sender's view of its link to a second screen. */
enum SecondScreenState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    BUSY,
    INCOMPATIBLE,
    ERROR;

    /** A closed link keeps a failure state (and its message) and otherwise reads as disconnected. */
    SecondScreenState afterConnectionClosed() {
        return this == BUSY || this == INCOMPATIBLE || this == ERROR ? this : DISCONNECTED;
    }
}
