/*
 * Looks up the registry's preference string for a game descriptor, and a null result is returned
 * unchanged.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.CoreRegistry
import com.pelririo.nelkano.domain.GameDescriptor

private class PreferenceReference(private val registry: CoreRegistry) {
  operator fun invoke(descriptor: GameDescriptor): String? {
    return registry.preference(descriptor)
  }
}
