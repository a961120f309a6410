package com.pelririo.nelkano.domain

interface SharedConsoleFrameLink {
    /**
     * Takes the local input set and returns the pad sets for both players.
     */
    fun next(local: Set<Int>): SharedConsolePads
}
