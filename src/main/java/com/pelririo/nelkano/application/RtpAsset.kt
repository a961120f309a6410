/*
 * One extracted file's path, size and digest, serialized as one manifest entry.
 */
package com.pelririo.nelkano.application

import org.json.JSONObject

data class RtpAsset(val path: String, val size: Long, val sha256: String) {
    fun json(): JSONObject = JSONObject()
        .put("path", path)
        .put("size", size)
        .put("sha256", sha256)
}
