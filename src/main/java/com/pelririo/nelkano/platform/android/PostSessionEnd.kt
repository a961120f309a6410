/*
 * Posts an end request with the session id in a JSON body for the given account and returns the
 * JSON reply.
 */
package com.pelririo.nelkano.platform.android

import org.json.JSONObject

internal suspend fun postSessionEnd(
    operations: AndroidStreamingOperations,
    accountUid: Int,
    id: String,
): JSONObject = operations.account.streamingPost(
    accountUid,
    "end",
    JSONObject().put("sessionId", id),
)
