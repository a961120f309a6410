package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityGroupMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray

internal suspend fun CommunityGroupsHost.send(groupId: String, body: String) {
    require(CommunityGroupsHost.id.matches(groupId) && body.isNotBlank() && body.encodeToByteArray().size <= 4000)
    requireRules(requireOwner())
    val device = device()
    // A retry with the same owner, group and body reuses the earlier id, so a repeated send keeps
    // one message id.
    val current = pending?.takeIf {
        it.owner == device.owner && it.groupId == groupId && it.body == body
    } ?: CommunityGroupsHost.PendingSend(
        device.owner,
        groupId,
        body,
        UUID.randomUUID().toString().replace("-", "")
    ).also { pending = it }
    val messageId = current.id
    val keys = mailbox(device.owner, "keys") { put("group", groupId) }
    sendEncrypted(
        device,
        "send",
        groupId,
        messageId,
        body,
        keys,
        null
    )
    history.save(
        device.owner,
        listOf(
            CommunityGroupMessage(
                id = messageId,
                groupId = groupId,
                sender = device.owner,
                body = body,
                timestamp = System.currentTimeMillis(),
                mine = true
            )
        )
    )
    // Cleared only after saving; any earlier exception keeps the pending id for retry.
    pending = null
    publishHistory(device.owner)
    try {
        mailbox(device.owner, "ack") {
            put("device", device.id)
            put("messages", JSONArray(listOf(messageId)))
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
    }
}
