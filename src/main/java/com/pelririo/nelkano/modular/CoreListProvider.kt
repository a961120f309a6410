/*
 * Supplies a game-to-cores lookup bound to this registry, so each call asks the registry's
 * available method afresh.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.CoreRegistry
import com.pelririo.nelkano.domain.CoreDescriptor
import com.pelririo.nelkano.domain.GameDescriptor

internal fun MainActivity.coresFor(registry: CoreRegistry): (GameDescriptor) -> List<CoreDescriptor> =
    registry::available
