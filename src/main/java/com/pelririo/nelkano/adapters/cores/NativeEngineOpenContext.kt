/*
 * Groups resources, a data directory, JSON options that default to empty, and an optional scratch
 * directory into one value.
 */
package com.pelririo.nelkano.adapters.cores

import java.io.File
import org.json.JSONObject

internal data class NativeEngineOpenContext(
    val resources: List<NativeEngineResource>,
    val dataDirectory: File,
    val options: JSONObject = JSONObject(),
    val scratchDirectory: File? = null,
)
