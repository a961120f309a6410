package com.pelririo.nelkano.domain

interface SharedConsoleFrameLink {
    /**
     * Takes the local input set and returns the pad sets for both players, or null while the
     * other side's input for this frame has not arrived.
     */
    fun next(local: Set<Int>): SharedConsolePads?
}
