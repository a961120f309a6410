package com.pelririo.nelkano.community

internal suspend fun CommunityGroupsHost.resolveDirectAlert(alert: String): Pair<Int, Int> {
    require(CommunityGroupsHost.id.matches(alert))
    val owner = requireOwner()
    val response = mailbox(owner, "open") { put("alert", alert) }
    // Throws IllegalStateException when the alert opens anything other than a direct chat.
    check(response.getString("kind") == "direct")
    return owner to response.getInt("peer")
}
