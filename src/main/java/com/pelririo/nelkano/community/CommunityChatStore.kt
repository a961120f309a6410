/*
 * Persists chat messages per user as one JSON file per message under root/uid, named by peer and
 * id, with an optional jpg beside it and an empty discarded marker once deleted. save writes the
 * picture before the JSON, and messages folds backup names onto their base file, parses each JSON
 * and drops discarded or unreadable entries. All file access goes through the injected
 * CommunityAtomicFiles.
 */
package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.ChatMessage

import java.io.File
import java.util.UUID

import org.json.JSONObject

class CommunityChatStore(
    private val root: File,
    private val files: CommunityAtomicFiles,
) {
    // Backup files are listed under the name of the file they back up.
    fun messages(uid: Int): List<ChatMessage> = directory(uid).listFiles()
        .orEmpty()
        .map { File(it.parentFile, it.name.removeSuffix(".bak")) }
        .filter { it.extension == "json" }
        .distinct()
        .mapNotNull { try {
            // Reads are capped at 32 KiB; a bad JSON, id or non-positive peer throws inside this
            // try and only that entry is dropped.
            readAtomic(it, 32 * 1024)
                ?.let(::parse)
                ?.takeUnless { message ->
                    discarded(uid, message.peer, UUID.fromString(message.id))
                }
        } catch (e: Exception) { null } }
        .sortedBy { it.createdAt }
    /**
     * Unlike messages, this returns a message even when a discarded marker exists.
     */
    fun read(uid: Int, peer: Int, id: UUID): ChatMessage? =
        readAtomic(file(uid, peer, id, "json"), 32 * 1024)?.let(::parse)
    fun discarded(uid: Int, peer: Int, id: UUID): Boolean =
        file(uid, peer, id, "discarded").isFile

    fun deleteConversation(uid: Int, peer: Int) {
        messages(uid)
            .filter { it.peer == peer }
            .forEach { message ->
                val id = UUID.fromString(message.id)
                // The marker is written first, so a json or backup left behind stays hidden; save
                // never removes it, so a re-saved id stays hidden too.
                atomic(file(uid, peer, id, "discarded"), byteArrayOf())
                files.delete(file(uid, peer, id, "json"))
                files.delete(file(uid, peer, id, "jpg"))
            }
    }
    fun save(uid: Int, message: ChatMessage, picture: ByteArray? = null) {
        val id = UUID.fromString(message.id)
        // Throws IllegalStateException when the user directory is missing and cannot be created.
        directory(uid).also { check(it.isDirectory || it.mkdirs()) }
        picture?.let {
            // An empty or over 4 MiB picture is rejected before anything is written.
            require(it.size in 1..MAX_PICTURE_BYTES)
            atomic(file(uid, message.peer, id, "jpg"), it)
        }
        // The image flag comes from hasImage, not from whether a picture was passed.
        atomic(
            file(uid, message.peer, id, "json"),
            JSONObject()
                .put("id", message.id)
                .put("peer", message.peer)
                .put("body", message.body)
                .put("at", message.createdAt)
                .put("outgoing", message.outgoing)
                .put("delivered", message.delivered)
                .put("read", message.read)
                .put("image", message.hasImage)
                .toString()
                .encodeToByteArray(),
        )
    }
    fun image(uid: Int, message: ChatMessage): ByteArray? = message.takeIf(ChatMessage::hasImage)?.let { readAtomic(file(uid, it.peer, UUID.fromString(it.id), "jpg"), MAX_PICTURE_BYTES) }
    fun hasPicture(uid: Int, message: ChatMessage): Boolean =
        !message.hasImage ||
            file(uid, message.peer, UUID.fromString(message.id), "jpg").let {
                // A missing file has length 0 and fails the range, so only a backup can then make
                // this true.
                it.length() in 1..MAX_PICTURE_BYTES.toLong() || File("${it.path}.bak").exists()
            }

    private fun readAtomic(file: File, maxBytes: Int): ByteArray? =
        files.read(file, maxBytes)

    private fun parse(bytes: ByteArray): ChatMessage {
        val root = JSONObject(bytes.decodeToString())
        return ChatMessage(
            id = root.getString("id"),
            peer = root.getInt("peer"),
            body = root.getString("body"),
            createdAt = root.getLong("at"),
            outgoing = root.getBoolean("outgoing"),
            delivered = root.getBoolean("delivered"),
            read = root.getBoolean("read"),
            hasImage = root.getBoolean("image"),
        )
    }
    private fun directory(uid: Int): File {
        // Throws IllegalArgumentException for zero or negative uids, including from messages
        // outside its try.
        require(uid > 0)
        return File(root, uid.toString())
    }

    private fun file(uid: Int, peer: Int, id: UUID, extension: String): File {
        require(peer > 0)
        return File(directory(uid), "${peer}_$id.$extension")
    }
    private fun atomic(file: File, bytes: ByteArray) =
        files.write(file, bytes)

    private companion object {
        const val MAX_PICTURE_BYTES = 4 * 1024 * 1024
    }
}
