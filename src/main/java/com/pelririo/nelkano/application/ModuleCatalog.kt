/*
 * Provides a revision flow starting at zero, which ModuleCatalogGateway uses as its default
 * session revision.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal val anonymousCatalogRevision: StateFlow<Long> = MutableStateFlow(0L)
