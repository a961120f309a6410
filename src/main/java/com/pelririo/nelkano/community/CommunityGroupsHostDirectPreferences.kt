package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.ChatPreferences

internal suspend fun CommunityGroupsHost.directPreferences(
    muted: Boolean?,
    blocked: Boolean?,
    owner: Int,
    peer: Int
): ChatPreferences {
    // With neither flag given this only reads the current preferences; any non-null flag switches
    // to the set operation.
    val operation = if (muted == null && blocked == null) "direct-preferences" else "direct-set-preference"
    val response = mailbox(owner, operation) {
        put("peer", peer)
        muted?.let { put("muted", it) }
        blocked?.let { put("blocked", it) }
    }
    return ChatPreferences(response.getBoolean("muted"), response.getBoolean("blocked"))
}
