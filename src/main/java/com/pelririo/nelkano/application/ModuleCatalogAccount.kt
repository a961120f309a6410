/*
 * Contract for supplying catalog credentials, with a revision flow that observers can watch.
 */
package com.pelririo.nelkano.application

import kotlinx.coroutines.flow.StateFlow

interface ModuleCatalogAccount {
    val catalogRevision: StateFlow<Long>
    suspend fun catalogCredentials(refresh: Boolean = false): ModuleCatalogCredentials
}
