package com.pelririo.nelkano.platform.android.media;

/** A configurable hardware-output cell inside an emulator frame. */
public enum EmulationScreen {
    /**
     * BOTH is listed alongside TOP and BOTTOM as its own screen value.
     */
    BOTH,
    TOP,
    BOTTOM
}
