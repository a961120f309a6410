package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityReportKind

internal fun CommunityWebService.setUserBlocked(
    uid: Int,
    blocked: Boolean,
    userId: Int,
    token: String
): Pair<Int, Boolean> {
    // Rejects non-positive ids and blocking oneself with IllegalArgumentException before any
    // request is sent.
    require(uid > 0 && uid != userId)
    val state = CommunityTransport.json(
        safetyPath,
        token,
        "POST",
        safety("set-block", CommunityReportKind.USER, uid.toString()).put("blocked", blocked)
    )
    // Pairs the acting user's id with the resulting block state.
    return userId to state.getBoolean("blocked")
}
