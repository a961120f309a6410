/*
 * Bundles a label and description with a suspend action for coroutine callers.
 */
package com.pelririo.nelkano.ui.screens.community

internal class PendingGroupAction(
    val label: String,
    val description: String,
    val perform: suspend () -> Unit,
)
