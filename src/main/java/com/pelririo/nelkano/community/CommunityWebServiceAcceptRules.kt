package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityRulesNotice

import org.json.JSONObject

internal suspend fun CommunityWebService.acceptRules(
    owner: Int,
    token: String,
    notice: CommunityRulesNotice,
): Boolean {
    // The notice must belong to this owner and still be the pending one, so a stale notice fails
    // before any request is sent.
    check(owner == notice.owner && rulesNotice.value == notice)
    val request = JSONObject()
        .put("action", "accept-rules")
        .put("version", notice.version)
    val response = CommunityTransport.json(safetyPath, token, "POST", request)
    check(response.getBoolean("accepted") && response.getString("version") == notice.version)
    // Clears the pending notice only if nothing replaced it meanwhile; false means another notice
    // arrived.
    return rulesNotice.compareAndSet(notice, null)
}
