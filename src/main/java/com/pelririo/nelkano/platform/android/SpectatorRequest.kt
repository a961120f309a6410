package com.pelririo.nelkano.platform.android

import org.json.JSONObject

/**
 * One spectator HTTP request. Only GET or POST to the invitation, signaling and ICE-config
 * paths is allowed, and the reply is rejected if the account changed meanwhile.
 */
internal suspend fun AndroidAccountGateway.spectatorRequest(
    sourceUid: Int,
    method: String,
    path: String,
    body: JSONObject?,
): JSONObject {
    // Any other method or path fails here before a token is fetched.
    require(
        (method == "GET" || method == "POST") && (
            path.startsWith("/api/nelkano/stream/invitations") ||
                path.startsWith("/api/nelkano/stream/signaling/") ||
                path == "/api/nelkano/stream/ice-config"
            ),
    )
    val token = streamingToken(sourceUid, false)
    val response = transport.request(method, path, body, token)
    checkResponse(response)
    // Checked after the reply, so a response from a session that changed mid-request is discarded.
    check(streamingUid() == sourceUid) { "La cuenta ha cambiado" }
    return response.body
}
