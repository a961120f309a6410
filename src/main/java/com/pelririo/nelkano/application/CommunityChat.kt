package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.VideoScreen
import kotlinx.coroutines.flow.StateFlow

interface CommunityChat {
    val state: StateFlow<CommunityChatState>
    suspend fun markRead(friend: ChatFriend)
    /** Begins this friendship's live Chat synchronization. A Community Chat port
     *  whose backend cannot keep conversations current returns without doing any work. */
    suspend fun keepConversationReady(friend: ChatFriend) = Unit
    /**
     * Image is optional, so a message may be text only.
     */
    suspend fun send(friend: ChatFriend, body: String, image: VideoScreen? = null)
    /** Resolves the image attached to a sent message. */
    suspend fun image(message: ChatMessage): VideoScreen
    /**
     * Formats a message timestamp for display.
     */
    fun timeLabel(timestamp: Long): String
    /**
     * False by default, in which case setChatPreference does nothing.
     */
    val supportsChatSettings: Boolean get() = false
    /**
     * A null muted or blocked value leaves that setting unchanged.
     */
    suspend fun setChatPreference(friend: ChatFriend, muted: Boolean? = null, blocked: Boolean? = null) = Unit
    /** Best-effort removal of this user's own Chat copy for one friendship. */
    suspend fun deleteConversation(friend: ChatFriend) = Unit

    /** Keeps the per-Community chat block in step with a user block.
     *  No-op by default. */
    suspend fun updateCommunityBlock(owner: Int, peer: Int, blocked: Boolean) = Unit
}
