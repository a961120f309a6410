package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityReportKind

internal suspend fun CommunityWebService.isUserBlocked(
    uid: Int,
    currentUid: Int,
    token: String
): Boolean {
    // Only positive uids other than the caller's are valid, so asking about yourself fails before
    // any request.
    require(uid > 0 && uid != currentUid)
    val response = CommunityTransport.json(safetyPath, token, "POST", safety(
        "block-status", CommunityReportKind.USER, uid.toString()
    ))
    return response.getBoolean("blocked")
}
