/*
 * Describes a core by id, system and feature set; name defaults to the id and binding to null.
 */
package com.pelririo.nelkano.domain

data class CoreDescriptor(
    val id: String,
    val systemId: String,
    val capabilities: Set<CoreCapability>,
    val binding: CoreBinding? = null,
    val name: String = id,
)
