/*
 * IllegalStateException whose message lists each owner, cut at its first '@'.
 */
package com.pelririo.nelkano.application

class MissingSaveModules(val owners: Set<String>) : IllegalStateException(
    "Esta partida necesita estos módulos activos y del mismo autor: " +
        owners.joinToString { it.substringBefore('@') },
)
