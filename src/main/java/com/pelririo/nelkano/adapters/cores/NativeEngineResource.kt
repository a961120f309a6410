/*
 * Pairs a resource id with its file; writable defaults to false.
 */
package com.pelririo.nelkano.adapters.cores

import java.io.File

data class NativeEngineResource(
    val id: String,
    val file: File,
    val writable: Boolean = false,
)
