/*
 * Immutable value holding an owner, a visibility flag, a message and an optional feed; by default
 * it is hidden with no feed.
 */
package com.pelririo.nelkano.extensions

data class ControllerPresentation(
    val owner: String = "",
    val visible: Boolean = false,
    val message: String = "",
    val feed: SharedConsoleFeed? = null
)
