/*
 * Declares game import. Every default routes to import: groups makes one single-reference group
 * per input, and both importGames forms go through importGroup.
 */
package com.pelririo.nelkano.domain

interface GameImporter {
    suspend fun import(reference: ResourceRef): GameDescriptor
    /**
     * Converts backslashes to '/' first, so "a\\b/c.iso" gives "c.iso".
     */
    suspend fun displayName(reference: ResourceRef): String =
        reference.value.replace('\\', '/').substringAfterLast('/')
    suspend fun groups(references: List<ResourceRef>): List<List<ResourceRef>> =
        references.map { listOf(it) }
    suspend fun importGroup(references: List<ResourceRef>): GameDescriptor {
        // Throws IllegalArgumentException for groups that are empty or have more than one
        // reference.
        require(references.size == 1)
        return import(references.single())
    }
    /**
     * Treats the whole list as one group, so the result holds one descriptor.
     */
    suspend fun importGames(references: List<ResourceRef>): List<GameDescriptor> =
        listOf(importGroup(references))
    /** [onCopy] reports copy progress, then null once the bytes are copied. */
    suspend fun importGames(
        references: List<ResourceRef>,
        onCopy: (GameImportCopy?) -> Unit,
    ): List<GameDescriptor> = importGames(references)
}
