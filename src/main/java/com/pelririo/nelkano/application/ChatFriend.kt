package com.pelririo.nelkano.application

/**
 * A chat friend with display details and online state.
 */
data class ChatFriend(
    val uid: Int,
    val name: String,
    val status: String = "",
    val avatarUrl: String? = null,
    val avatarColor: String? = null,
    val online: Boolean = false
)
