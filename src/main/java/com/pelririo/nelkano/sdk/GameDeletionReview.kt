package com.pelririo.nelkano.sdk

/**
 * Games of one module up for deletion; `titles` holds display names for the `gameIds`.
 */
data class GameDeletionReview(
    val moduleId: ModuleId,
    val gameIds: List<String>,
    val titles: List<String>,
)
