/*
 * Holds an installed update's id, version, author and essential flag, which is false by default.
 */
package com.pelririo.nelkano.application

data class ModuleUpdateInstalled(
    val id: String,
    val version: String,
    val author: String,
    val essential: Boolean = false
)
