/*
 * Holds one media slot's content ids, its current selection, and eject or replace flags.
 */
package com.pelririo.nelkano.domain

data class NativeMediaSlot(
    val id: String,
    val name: String,
    val contentIds: List<String> = emptyList(),
    val selectedContentId: String? = null,
    val ejectable: Boolean = false,
    val replaceable: Boolean = false,
)
