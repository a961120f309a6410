/*
 * Blocked account entry pairing its numeric uid with a name.
 */
package com.pelririo.nelkano.application

data class CommunityBlockedUser(val uid: Int, val name: String)
