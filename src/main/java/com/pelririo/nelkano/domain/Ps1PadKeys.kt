/*
 * Holds the fixed set of key codes valid for a PlayStation pad.
 */
package com.pelririo.nelkano.domain

/**
 * Game key codes a PlayStation pad carries: the d-pad, face, shoulder, select/start and stick
 * clicks (CoreGameKey UP..START, L2..R3); C has no PS1 button.
 */
object Ps1PadKeys {
    /**
     * Keeps the codes from UP to R3 except C, in enum order.
     */
    val allowed: Set<Int> = CoreGameKey.entries
        .filter { it.code in CoreGameKey.UP.code..CoreGameKey.R3.code && it != CoreGameKey.C }
        .mapTo(linkedSetOf()) { it.code }
}
