/*
 * Binds game resources to an invoke operator, so fetching a ROM can be passed around as a
 * suspending function.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.platform.android.AndroidGameResources

/**
 * Suspending lookup of the ROM for a resource reference.
 */
private class GameRomLookup(private val resources: AndroidGameResources) {
    suspend operator fun invoke(ref: ResourceRef) = resources.rom(ref)
}
