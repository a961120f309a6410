/*
 * Extraction result; bytes sums asset sizes on every read, and manifest() produces the assets.json
 * text that publish writes.
 */
package com.pelririo.nelkano.application

import org.json.JSONArray
import org.json.JSONObject

data class RtpArchiveResult(
    val assets: List<RtpAsset>,
    val version: String
) {
    val bytes: Long get() = assets.sumOf { it.size }
    fun manifest(): String = JSONObject()
        .put("schema", 1)
        .put("package", "Standard")
        .put("version", version)
        .put("files", JSONArray(assets.map { it.json() }))
        .toString()
}
