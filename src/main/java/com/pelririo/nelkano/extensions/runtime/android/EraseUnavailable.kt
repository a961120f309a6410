/*
 * Rejects every erase request by throwing, even when the name list is empty.
 */
package com.pelririo.nelkano.extensions.runtime.android

internal class EraseUnavailable {
    suspend operator fun invoke(names: List<String>): Unit {
        error("Borrado no disponible")
    }
}
