/*
 * Keeps the signed-in user's community groups, invitations and locally stored group messages in a
 * state flow, and carries out encrypted group and direct messaging through one request function.
 * Group actions post to the groups path and republish the groups and invitations that come back.
 * Message traffic goes through the mailbox path: it registers a device key, fetches recipient
 * keys, posts sealed bodies, and pulls, opens and acknowledges incoming rows. Most public calls
 * run under one mutex on the IO dispatcher. Every response is checked against the current user id,
 * so a user switch during a request fails instead of mixing accounts.
 */
package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.ChatPreferences
import com.pelririo.nelkano.application.CommunityGroup
import com.pelririo.nelkano.application.CommunityGroupAlert
import com.pelririo.nelkano.application.CommunityGroupInvitation
import com.pelririo.nelkano.application.CommunityGroupMember
import com.pelririo.nelkano.application.CommunityGroupMessage
import com.pelririo.nelkano.application.CommunityGroups
import com.pelririo.nelkano.application.CommunityGroupsState

import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * The request function takes a uid, a path and an optional JSON body, and returns a uid along with
 * the parsed response; callers compare that uid with the expected owner before using the result.
 */
class CommunityGroupsHost(
    private val history: CommunityGroupHistory,
    private val cryptoFor: (Int) -> CommunityDeviceCrypto,
    private val currentUid: () -> Int?,
    private val requireRules: suspend (Int) -> Unit,
    private val request: suspend (Int, String, JSONObject?) -> Pair<Int, JSONObject>,
) : CommunityGroups {
    /**
     * A mailbox registration: the server-issued device id, the key pair registered under it and
     * the local time of registration, which is used to expire it after a day.
     */
    private data class Device(
        val owner: Int,
        val id: String,
        val crypto: CommunityDeviceCrypto,
        val registeredAt: Long,
    )

    /**
     * A decrypted direct message handed to the caller's persist function; createdAt is in
     * milliseconds.
     */
    data class DirectEnvelope(
        val id: String,
        val sender: Int,
        val text: String,
        val createdAt: Long,
    )

    /**
     * Only publish and publishHistory write this; publish replaces it whole and publishHistory
     * replaces only the messages.
     */
    override val state = MutableStateFlow(CommunityGroupsState())
    /**
     * Serializes every block run through runOperation. The mutex is not reentrant, so code inside
     * one operation must not call another method that also goes through runOperation.
     */
    private val operations = Mutex()
    /**
     * Cached group mailbox registration; directDevice also overwrites it with the direct
     * registration.
     */
    private var registered: Device? = null
    private var directRegistered: Device? = null
    /**
     * The last group message that has not finished sending, kept so that a retry of the same text
     * reuses its id.
     */
    private var pending: PendingSend? = null

    /**
     * Needs a signed-in user, and republishes the full groups and invitations lists from the
     * server.
     */
    override suspend fun refresh() = runOperation {
        val owner = requireOwner()
        val (uid, response) = request(owner, path, null)
        publish(uid, response)
    }

    /**
     * Trims the name, checks the rules for the user and registers a device before posting the
     * create request, then looks up the new group by the id that the response returns.
     */
    override suspend fun create(name: String): CommunityGroup = runOperation {
        requireRules(requireOwner())
        val device = device()
        val (uid, response) = request(
            device.owner,
            path,
            JSONObject().put("action", "create").put("name", name.trim()),
        )
        check(uid == device.owner)
        publish(uid, response)
        // Throws NoSuchElementException if the returned group id is not in the published list.
        state.value.groups.first { it.id == response.getString("group") }
    }

    override suspend fun send(groupId: String, body: String): Unit = runOperation {
        val plain = body.trim()
        // The limit counts UTF-8 bytes of the trimmed text, so 2000 two-byte characters (4000
        // bytes) pass and 4001 ASCII characters fail; the group id must be 32 lowercase hex
        // characters.
        require(id.matches(groupId) && plain.isNotEmpty() && plain.encodeToByteArray().size <= 4000) {
            "Mensaje de grupo no válido."
        }
        requireRules(requireOwner())
        val device = device()
        // A retry for the same owner, group and trimmed body keeps the earlier id; any change in
        // these creates a new id and replaces the pending entry.
        val message = pending?.takeIf {
            it.owner == device.owner && it.groupId == groupId && it.body == plain
        } ?: PendingSend(
            device.owner,
            groupId,
            plain,
            CommunityDeviceCrypto.randomByteString(16),
        ).also { pending = it }
        // The keys response lists each recipient device with its uid and public key, and
        // sendEncrypted builds one wrapped entry per listed device.
        val keys = mailbox(device.owner, "keys") { put("group", groupId) }
        sendEncrypted(device, "send", groupId, message.id, plain, keys, null)
        history.save(
            device.owner,
            listOf(CommunityGroupMessage(message.id, groupId, device.owner, plain, System.currentTimeMillis(), true)),
        )
        // Cleared only after sendEncrypted returns and the copy is saved, so an exception leaves the
        // pending id in place for the next attempt.
        pending = null
        publishHistory(device.owner)
        // The own copy is already in history, so the mailbox copy for this device is acknowledged
        // at once; a failed ack only means it is pulled and ignored later.
        try {
            mailbox(device.owner, "ack") {
                put("device", device.id)
                put("messages", JSONArray(listOf(message.id)))
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
        }
    }

    /**
     * Runs outside the operation lock and only reads; the group id must pass the same 32-hex check
     * as in send.
     */
    override suspend fun members(groupId: String): List<CommunityGroupMember> {
        require(id.matches(groupId))
        val owner = requireOwner()
        val (_, response) = request(owner, "$path/$groupId/members", null)
        return rows(response, "members").map {
            CommunityGroupMember(
                uid = it.getInt("uid"),
                name = it.getString("name"),
            )
        }
    }

    /**
     * Each of these wrappers maps to one action name posted to the groups path; reply sends no
     * group id, only the invitation id.
     */
    override suspend fun invite(groupId: String, friendUid: Int) = applyAction(
        "invite",
        groupId,
    ) { put("uid", friendUid) }
    override suspend fun reply(invitationId: String, accept: Boolean) = applyAction(
        if (accept) "accept" else "decline",
        fields = { put("invitation", invitationId) },
    )
    override suspend fun setMuted(groupId: String, muted: Boolean) = applyAction(
        "mute",
        groupId,
    ) { put("muted", muted) }
    override suspend fun transfer(groupId: String, memberUid: Int) = applyAction(
        "transfer",
        groupId,
    ) { put("uid", memberUid) }
    override suspend fun leave(groupId: String) = applyAction("leave", groupId)
    override suspend fun delete(groupId: String) = applyAction("delete", groupId)

    /**
     * The message id is used as given and is not checked here; the thread id comes from the
     * direct-keys answer and must be "d:" followed by 30 hex characters.
     */
    suspend fun sendDirect(owner: Int, peer: Int, id: String, text: String) = runOperation {
        val device = directDevice()
        check(device.owner == owner)
        val keys = mailbox(owner, "direct-keys") { put("peer", peer) }
        val group = keys.getString("group")
        require(directThread.matches(group))
        sendEncrypted(device, "direct-send", group, id, text, keys, peer)
    }

    /**
     * persist returns the ids it stored, and only those ids plus rows that could not be opened are
     * acknowledged. Example: a full page of 30 with 2 unreadable rows and 28 stored ids
     * acknowledges 30 and pulls again; if persist returns only 27, then 29 are acknowledged and
     * the loop stops.
     */
    suspend fun receiveDirect(owner: Int, persist: suspend (List<DirectEnvelope>) -> List<String>) = runOperation {
        val device = directDevice()
        check(device.owner == owner)
        // At most 17 pages of 30 messages per call.
        repeat(17) {
            val response = mailbox(owner, "direct-pull") { put("device", device.id) }
            val rows = rows(response, "messages")
            if (rows.isEmpty()) return@runOperation
            val opened = rows.mapNotNull { row ->
                val group = row.getString("group")
                val id = row.getString("id")
                val sender = row.getInt("sender")
                // Rows sent by the owner, rows with malformed ids and rows outside a direct thread
                // are dropped without any attempt to decrypt them.
                if (directThread.matches(group) && Companion.id.matches(id) && sender > 0 && sender != owner) {
                    try {
                        DirectEnvelope(
                            id,
                            sender,
                            device.crypto.open(group, id, sender, row.getString("body"), row.getString("wrapped")),
                            row.getLong("created") * 1000,
                        )
                    } catch (e: GeneralSecurityException) {
                        null
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                } else {
                    null
                }
            }
            val persisted = persist(opened)
            // Dropped rows are acknowledged along with the persisted ids so they are not pulled
            // again.
            val dropped = rows.map { it.getString("id") } - opened.map { it.id }.toSet()
            val acknowledged = persisted + dropped
            // If nothing is acknowledged, no ack is sent and the loop stops, leaving every
            // row in the mailbox for a later call.
            if (acknowledged.isEmpty()) return@runOperation
            mailbox(owner, "ack") {
                put("device", device.id)
                put("messages", JSONArray(acknowledged))
            }
            if (rows.size < 30 || acknowledged.size < rows.size) return@runOperation
        }
    }

    /**
     * Exactly one of muted and blocked must be given; passing both or neither throws before any
     * request is made. The response carries both flags either way.
     */
    suspend fun directPreferences(
        owner: Int,
        peer: Int,
        muted: Boolean? = null,
        blocked: Boolean? = null,
    ): ChatPreferences = runOperation {
        val action = when {
            muted != null && blocked == null -> "direct-mute"
            muted == null && blocked != null -> "direct-block"
            else -> throw IllegalArgumentException("Una preferencia directa a la vez.")
        }
        val response = mailbox(owner, action) {
            put("peer", peer)
            muted?.let { value -> put("muted", value) }
            blocked?.let { value -> put("blocked", value) }
        }
        ChatPreferences(response.getBoolean("muted"), response.getBoolean("blocked"))
    }

    /**
     * Throws IllegalStateException when the server answers allowed false and returns nothing
     * otherwise; it runs outside the operation lock.
     */
    suspend fun checkDirectAllowed(owner: Int, peer: Int) {
        val response = mailbox(owner, "direct-check") { put("peer", peer) }
        check(response.getBoolean("allowed"))
    }

    /**
     * Opens a group alert outside the operation lock; any kind other than "invite" is reported as
     * false.
     */
    suspend fun resolveAlert(alert: String): CommunityGroupAlert {
        require(id.matches(alert))
        val (uid, response) = request(
            requireOwner(),
            "$path/mailbox",
            JSONObject().put("action", "open").put("alert", alert),
        )
        return CommunityGroupAlert(uid, response.getString("target"), response.getString("kind") == "invite")
    }

    /**
     * Returns the uid from the request paired with the target uid, and fails unless the alert is
     * of kind "direct".
     */
    suspend fun resolveDirectAlert(alert: String): Pair<Int, Int> = runOperation {
        require(id.matches(alert))
        val (uid, response) = request(
            requireOwner(),
            "$path/mailbox",
            JSONObject().put("action", "open").put("alert", alert),
        )
        check(response.getString("kind") == "direct")
        uid to response.getInt("target")
    }

    /**
     * Does nothing when no user is signed in.
     */
    override suspend fun markRead(groupId: String) = runOperation {
        val uid = currentUid() ?: return@runOperation
        history.markRead(uid, groupId)
        publishHistory(uid)
    }

    override suspend fun syncMessages() = runOperation {
        val owner = currentUid() ?: return@runOperation
        // Skips silently until refresh has published groups for this same user.
        if (state.value.ownerUid != owner || state.value.groups.isEmpty()) return@runOperation
        val device = device()
        check(device.owner == owner)
        // At most 17 pages of 30 messages per call.
        repeat(17) {
            val response = mailbox(owner, "pull") { put("device", device.id) }
            val rows = rows(response, "messages")
            if (rows.isEmpty()) return@runOperation
            // Rows that fail to decrypt or decode become null and are left out of history, but
            // they are still acknowledged below. Timestamps arrive in seconds, so 5 becomes 5000
            // ms.
            val messages = rows.mapNotNull { row ->
                val sender = row.getInt("sender")
                val group = row.getString("group")
                val id = row.getString("id")
                try {
                    CommunityGroupMessage(
                        id = id,
                        groupId = group,
                        senderUid = sender,
                        body = device.crypto.open(group, id, sender, row.getString("body"), row.getString("wrapped")),
                        createdAt = row.getLong("created") * 1000,
                        // The user's own messages count as already read.
                        read = sender == owner,
                    )
                } catch (e: GeneralSecurityException) {
                    null
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
            history.save(owner, messages)
            publishHistory(owner)
            mailbox(owner, "ack") {
                put("device", device.id)
                put("messages", JSONArray(rows.map { it.getString("id") }))
            }
            // Unlike receiveDirect, a full page of 30 always leads to another pull, up to 17
            // pages.
            if (rows.size < 30) return@runOperation
        }
    }

    private suspend fun applyAction(
        action: String,
        groupId: String? = null,
        fields: JSONObject.() -> Unit = {},
    ) = runOperation {
        val owner = requireOwner()
        // Calling device() here registers a mailbox key for the user, if none is cached, before
        // the accept is posted.
        if (action == "accept") check(device().owner == owner)
        val body = JSONObject().put("action", action).also { json ->
            groupId?.let { json.put("group", it) }
            json.fields()
        }
        val (uid, response) = request(owner, path, body)
        check(uid == owner)
        // Local history for a group that was left or deleted is dropped before republishing.
        if (groupId != null && action in setOf("leave", "delete")) history.forget(uid, groupId)
        publish(uid, response)
    }

    /**
     * Throws if any expected field is missing. The uid check below makes a response for a user who
     * has since signed out or switched throw instead of replacing state.
     */
    private fun publish(uid: Int, response: JSONObject) {
        val groups = rows(response, "groups").map {
            CommunityGroup(
                id = it.getString("id"),
                name = it.getString("name"),
                ownerUid = it.getInt("owner"),
                muted = it.getBoolean("muted"),
                memberCount = it.getInt("memberCount"),
            )
        }
        val invitations = rows(response, "invitations").map {
            CommunityGroupInvitation(
                id = it.getString("id"),
                groupId = it.getString("group"),
                groupName = it.getString("name"),
                inviterName = it.getString("inviter"),
            )
        }
        check(currentUid() == uid)
        state.value = CommunityGroupsState(
            ownerUid = uid,
            groups = groups,
            invitations = invitations,
            messages = history.load(uid, groups.map { it.id }),
        )
    }

    /**
     * Unlike publish, a user mismatch here is skipped silently instead of throwing.
     */
    private fun publishHistory(uid: Int) {
        if (state.value.ownerUid == uid && currentUid() == uid) {
            state.value = state.value.copy(messages = history.load(uid, state.value.groups.map { it.id }))
        }
    }

    /**
     * Moves the block onto the IO dispatcher and then waits for the mutex, so callers may start
     * from any thread.
     */
    private suspend fun <T> runOperation(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        operations.withLock { block() }
    }

    // A registration is reused for one day.
    private suspend fun device(): Device {
        val owner = requireOwner()
        val now = System.currentTimeMillis()
        // A cached registration is reused only for the same owner and an age from 0 up to
        // 86,399,999 ms; a clock set back, which gives a negative age, forces a new registration.
        registered?.takeIf { it.owner == owner && now - it.registeredAt in 0L..<86_400_000L }?.let { return it }
        val crypto = cryptoFor(owner)
        val response = mailbox(owner, "register") { put("key", crypto.publicKey) }
        return Device(owner, response.getString("device"), crypto, now).also { registered = it }
    }

    private suspend fun directDevice(): Device {
        val owner = requireOwner()
        val now = System.currentTimeMillis()
        directRegistered?.takeIf { it.owner == owner && now - it.registeredAt in 0L..<86_400_000L }?.let { return it }
        // Reuses the group device's key pair, registering it with the group mailbox first if
        // needed.
        val crypto = device().crypto
        val response = mailbox(owner, "direct-register") { put("key", crypto.publicKey) }
        return Device(owner, response.getString("device"), crypto, now).also {
            directRegistered = it
            // Both caches then hold the direct registration, so later group calls use its device
            // id until it expires.
            registered = it
        }
    }

    private suspend fun sendEncrypted(
        device: Device,
        action: String,
        thread: String,
        id: String,
        body: String,
        keys: JSONObject,
        peer: Int?,
    ) {
        // The body is sealed once; each recipient device gets its own wrapped value built from
        // this envelope below.
        val envelope = device.crypto.seal(
            groupId = thread,
            messageId = id,
            senderUid = device.owner,
            body = body,
        )
        val wrapped = rows(keys, "keys").map {
            val target = it.getString("device")
            JSONObject()
                .put("uid", it.getInt("uid"))
                .put("device", target)
                .put("wrapped", envelope.wrap(target, it.getString("key")))
        }
        // Group sends name the group, while direct sends name the peer instead of the thread id.
        mailbox(device.owner, action) {
            if (peer == null) {
                put("group", thread)
            } else {
                put("peer", peer)
            }
            put("id", id)
            put("device", device.id)
            put("body", envelope.body)
            put("keys", JSONArray(wrapped))
        }
    }

    private suspend fun mailbox(
        owner: Int,
        action: String,
        fields: JSONObject.() -> Unit,
    ): JSONObject {
        // The user is checked before the request and the returned uid after it, so a change of
        // signed-in user on either side makes the call throw.
        check(currentUid() == owner)
        val body = JSONObject().put("action", action).also(fields)
        val (uid, response) = request(owner, mailboxPath, body)
        check(uid == owner)
        return response
    }

    /**
     * Throws IllegalStateException with the sign-in message when no user is signed in.
     */
    private fun requireOwner(): Int = checkNotNull(currentUid()) {
        "Inicia sesión en Nelkano."
    }

    /**
     * Throws JSONException when the named array is missing or an element is not an object.
     */
    private fun rows(container: JSONObject, name: String) =
        container.getJSONArray(name).let { array ->
            List(array.length()) { array.getJSONObject(it) }
        }

    /**
     * The body stored here is already trimmed, matching what send compares against on a retry.
     */
    private data class PendingSend(
        val owner: Int,
        val groupId: String,
        val body: String,
        val id: String,
    )

    companion object {
        private const val path = "/api/nelkano/community/groups"
        private const val mailboxPath = "$path/mailbox"
        /**
         * Group, message and alert ids are 32 lowercase hex characters; direct thread ids are "d:"
         * plus 30 hex characters, which is also 32 characters in total.
         */
        private val id = Regex("[0-9a-f]{32}")
        private val directThread = Regex("d:[0-9a-f]{30}")
    }
}
