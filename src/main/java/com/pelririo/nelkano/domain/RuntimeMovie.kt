/*
 * Describes a movie to play from a resource, with its volume and whether it can be cancelled.
 */
package com.pelririo.nelkano.domain

data class RuntimeMovie(
    val id: Long,
    val content: ResourceRef,
    val volume: Int,
    val cancelable: Boolean,
)
