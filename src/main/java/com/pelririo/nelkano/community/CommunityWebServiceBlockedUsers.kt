package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityBlockedUser

import org.json.JSONObject

internal suspend fun CommunityWebService.blockedUsers(token: String): List<CommunityBlockedUser> {
    val request = JSONObject().put("action", "blocked-users")
    val users = CommunityTransport.json(safetyPath, token, "POST", request).getJSONArray("users")
    // Keeps server order; an empty array yields an empty list, and a missing uid or name throws.
    return (0 until users.length()).map {
        val user = users.getJSONObject(it)
        CommunityBlockedUser(user.getInt("uid"), user.getString("name"))
    }
}
