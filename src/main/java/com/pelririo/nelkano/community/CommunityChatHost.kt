/*
 * Keeps a published chat state for the signed-in user in step with a local message store, a local
 * flag store and the direct mailbox. Two loops that the caller runs pull messages every 5 seconds
 * and refresh friends every 60 seconds, and they swallow ordinary errors. Every store write runs
 * under one mutex. Every operation ends with publish, which rebuilds the whole state from the
 * store and the flags. Mute and block choices come back from the server and are kept as flags
 * keyed by owner and peer.
 */
package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.ChatFriend
import com.pelririo.nelkano.application.ChatMessage
import com.pelririo.nelkano.application.ChatPreferences
import com.pelririo.nelkano.application.CommunityChat
import com.pelririo.nelkano.application.CommunityChatState
import com.pelririo.nelkano.domain.VideoScreen
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Direct chat between friends. Messages travel end to end encrypted through the direct mailbox of
 * [CommunityGroupsHost]; each side keeps its copy in [CommunityChatStore]. The sealed text is a JSON
 * object with the message text and, when attached, the picture as base64.
 */
class CommunityChatHost(
    private val store: CommunityChatStore,
    private val flags: CommunityChatFlags,
    private val mailbox: CommunityGroupsHost,
    private val currentUid: () -> Int?,
    private val friends: suspend (Int) -> List<ChatFriend>,
    private val decodeImage: (ByteArray) -> VideoScreen,
    private val encodeImage: (VideoScreen) -> ByteArray?,
) : CommunityChat {
    /**
     * Never edited in place: publish and clear replace the whole value.
     */
    private val mutable = MutableStateFlow(CommunityChatState())
    override val state: StateFlow<CommunityChatState> = mutable
    override val supportsChatSettings: Boolean = true
    /**
     * Serialises store writes from receive, markRead, send and deleteConversation. Publish reads
     * the store outside this lock.
     */
    private val writes = Mutex()

    /** Pulls the direct mailbox every few seconds while the caller keeps it running. */
    suspend fun runMailbox() {
        // Never returns on its own; it ends only through cancellation, which quietly rethrows.
        while (true) {
            quietly { receive() }
            delay(5_000)
        }
    }

    /** Keeps the friend list and local conversations current while the caller keeps it running. */
    suspend fun runSession() {
        while (true) {
            quietly { refreshFriends() }
            delay(60_000)
        }
    }

    suspend fun refreshFriends() {
        // With no signed-in user, the published state is reset and nothing is fetched.
        val owner = currentUid() ?: return clear()
        val list = friends(owner)
        publish(owner, list)
    }

    /** Pulls waiting direct messages once and stores the ones that open. */
    suspend fun receive() {
        val owner = currentUid() ?: return clear()
        // The lambda returns the id of every envelope, including those whose payload fails to
        // parse. Those are skipped without being saved.
        mailbox.receiveDirect(owner) { envelopes ->
            writes.withLock {
                envelopes.map { envelope ->
                    val parsed = runCatching {
                        val payload = JSONObject(envelope.text)
                        // A missing or empty "image" gives a null picture. Invalid base64 throws
                        // inside runCatching, so that whole envelope is skipped.
                        payload to payload.optString("image").takeIf(String::isNotEmpty)?.let(Base64.getDecoder()::decode)
                    }.getOrNull() ?: return@map envelope.id
                    val (payload, picture) = parsed
                    store.save(
                        owner,
                        ChatMessage(
                            id = uuid(envelope.id),
                            peer = envelope.sender,
                            body = payload.optString("text"),
                            createdAt = envelope.createdAt,
                            outgoing = false,
                            delivered = true,
                            read = false,
                            hasImage = picture != null,
                        ),
                        picture,
                    )
                    envelope.id
                }
            }
        }
        // Runs after the lock is released, so the new state includes everything just saved.
        publish(owner)
    }

    override suspend fun keepConversationReady(friend: ChatFriend) {
        // The friend is not used; it performs one full mailbox pull for all conversations.
        receive()
    }

    override suspend fun markRead(friend: ChatFriend) {
        val owner = currentUid() ?: return
        writes.withLock {
            // Re-saves each unread incoming message from this friend with read set to true.
            // Messages that are already read are left untouched.
            store.messages(owner)
                .filter { it.peer == friend.uid && !it.outgoing && !it.read }
                .forEach { store.save(owner, it.copy(read = true)) }
        }
        publish(owner)
    }

    override suspend fun send(friend: ChatFriend, body: String, image: VideoScreen?) {
        val owner = checkNotNull(currentUid()) { "Inicia sesión en Nelkano." }
        val text = body.trim()
        // Text is trimmed first, so a body of only whitespace is accepted only when a picture
        // comes with it.
        require(text.isNotEmpty() || image != null) { "Escribe un mensaje." }
        // If encoding fails, this throws before anything is sent or stored.
        val picture = image?.let { requireNotNull(encodeImage(it)) { "No se pudo preparar la imagen." } }
        mailbox.checkDirectAllowed(owner, friend.uid)
        val id = UUID.randomUUID()
        val payload = JSONObject().put("text", text)
        picture?.let { payload.put("image", Base64.getEncoder().encodeToString(it)) }
        // The id without hyphens is 32 hex characters, which the receiver turns back into the same
        // UUID.
        mailbox.sendDirect(owner, friend.uid, id.toString().replace("-", ""), payload.toString())
        // This is reached only if sendDirect returns. When it throws, no outgoing copy is stored.
        writes.withLock {
            store.save(
                owner,
                ChatMessage(id.toString(), friend.uid, text, System.currentTimeMillis(), true, true, true, picture != null),
                picture,
            )
        }
        publish(owner)
    }

    override suspend fun image(message: ChatMessage): VideoScreen {
        val owner = checkNotNull(currentUid()) { "Inicia sesión en Nelkano." }
        // A message with no stored picture throws IllegalStateException instead of returning an
        // empty screen.
        return decodeImage(checkNotNull(store.image(owner, message)) { "La imagen no está disponible." })
    }

    override fun timeLabel(timestamp: Long): String {
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = timestamp }
        // The check compares calendar year and day of year in the default time zone. For example,
        // 23:59 yesterday shows as "dd/MM HH:mm", not just the time.
        val sameDay = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
        return SimpleDateFormat(if (sameDay) "HH:mm" else "dd/MM HH:mm").format(Date(timestamp))
    }

    override suspend fun setChatPreference(friend: ChatFriend, muted: Boolean?, blocked: Boolean?) {
        val owner = checkNotNull(currentUid()) { "Inicia sesión en Nelkano." }
        // The server takes one preference per call.
        muted?.let { save(owner, friend.uid, mailbox.directPreferences(owner, friend.uid, muted = it)) }
        blocked?.let { save(owner, friend.uid, mailbox.directPreferences(owner, friend.uid, blocked = it)) }
        publish(owner)
    }

    override suspend fun deleteConversation(friend: ChatFriend) {
        val owner = currentUid() ?: return
        writes.withLock { store.deleteConversation(owner, friend.uid) }
        publish(owner)
    }

    override suspend fun updateCommunityBlock(owner: Int, peer: Int, blocked: Boolean) {
        save(owner, peer, mailbox.directPreferences(owner, peer, blocked = blocked))
        // Can update flags for any owner, but the state is published only when that owner is the
        // current user.
        if (currentUid() == owner) publish(owner)
    }

    /** Whether any direct chat of [owner] is muted or blocked on this device. */
    fun hasSilencedChats(owner: Int): Boolean = flags.any(listOf("muted:$owner:", "blocked:$owner:"))

    fun preferences(owner: Int, peer: Int) =
        ChatPreferences(flags.enabled("muted:$owner:$peer"), flags.enabled("blocked:$owner:$peer"))

    fun clear() {
        mutable.value = CommunityChatState()
    }

    /**
     * Both flags are written from the server's answer, so a call that changes one preference also
     * refreshes the other.
     */
    private fun save(owner: Int, peer: Int, preferences: ChatPreferences) = flags.put(
        mapOf("muted:$owner:$peer" to preferences.muted, "blocked:$owner:$peer" to preferences.blocked)
    )

    private fun publish(owner: Int, list: List<ChatFriend>? = null) {
        if (currentUid() != owner) return
        // Earlier friends are reused only when the current state belongs to this owner. Otherwise,
        // with no list passed in, the list is empty.
        val current = mutable.value.takeIf { it.ownerUid == owner }
        val people = list ?: current?.friends.orEmpty()
        mutable.value = CommunityChatState(
            friends = people,
            messages = store.messages(owner),
            ownerUid = owner,
            preferences = people.associate { it.uid to preferences(owner, it.uid) },
        )
    }

    private suspend fun quietly(block: suspend () -> Unit) {
        try {
            // CancellationException is rethrown and other Exceptions are dropped. Errors that are
            // not Exceptions still propagate.
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
        }
    }

    /** Mailbox ids are 32 hex characters; the store names messages by UUID. */
    private fun uuid(hex: String) = UUID(
        java.lang.Long.parseUnsignedLong(hex.substring(0, 16), 16),
        java.lang.Long.parseUnsignedLong(hex.substring(16), 16),
    ).toString()
}
