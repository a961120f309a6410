package com.pelririo.nelkano.application

/** Renderable Chat state. */
data class CommunityChatState(
    val friends: List<ChatFriend> = emptyList(),
    val messages: List<ChatMessage> = emptyList(),
    val ownerUid: Int? = null,
    val preferences: Map<Int, ChatPreferences> = emptyMap(),
    /** Conversations this account has hidden. */
    val hiddenChats: Set<Int> = emptySet(),
)
