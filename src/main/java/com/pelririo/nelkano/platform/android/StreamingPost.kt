package com.pelririo.nelkano.platform.android

import org.json.JSONObject

/**
 * Posts one streaming operation with the source's streaming token and fails when the
 * server does not answer with `ok`.
 */
internal suspend fun AndroidAccountGateway.streamingPost(sourceUid: Int, operation: String, body: JSONObject): JSONObject {
    // Frame and audio ask for a fresh token; ending the session may reuse the current one.
    val (path, fresh) = when (operation) {
        "frame" -> "/api/nelkano/stream/frame" to true
        "audio" -> "/api/nelkano/stream/audio" to true
        "end" -> "/api/nelkano/stream/signaling/session/end" to false
        else -> error("unknown-stream-operation")
    }
    val token = streamingToken(sourceUid, fresh)
    val response = transport.request("POST", path, body, token)
    checkResponse(response)
    val result = response.body
    // A 2xx reply without ok set to true still fails, using the server's message when it gave one.
    if (!result.optBoolean("ok")) {
        error(result.optString("message", "El servidor no aceptó la emisión"))
    }
    return result
}
