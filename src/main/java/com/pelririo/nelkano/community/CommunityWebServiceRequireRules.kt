package com.pelririo.nelkano.community

internal fun CommunityWebService.requireRules(owner: Int, userId: Int, token: String) {
    // The session must belong to the expected user.
    check(userId == owner)
    // The check above throws IllegalStateException before any rules request when the ids differ.
    requireRules(userId, token)
}
