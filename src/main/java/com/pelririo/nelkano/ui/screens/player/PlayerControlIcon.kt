/*
 * Holds an icon reference made of an owner string, an optional path and a system flag.
 */
package com.pelririo.nelkano.ui.screens.player

data class PlayerControlIcon(
    val owner: String,
    val path: String?,
    val system: Boolean,
)
