package com.pelririo.nelkano.domain

/**
 * Importador que además permite importar un recurso para un sistema concreto.
 */
interface NativeGameImporter : GameImporter {
    /**
     * One reference can yield several game descriptors for the given system.
     */
    suspend fun importAs(reference: ResourceRef, systemId: String): List<GameDescriptor>
}
