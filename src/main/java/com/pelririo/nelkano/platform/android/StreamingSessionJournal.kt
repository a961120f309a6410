/*
 * Keeps, in one atomically replaced JSON file, the uid and session id pairs of streams still to be
 * closed. record and forget rewrite the whole list through read and write, and every call to these
 * holds the journal's lock. recover closes each entry for a uid through the callback before
 * dropping it.
 */
package com.pelririo.nelkano.platform.android

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject

class StreamingSessionJournal(directory: File) {
    private val file: AtomicFile

    init {
        directory.mkdirs()
        file = AtomicFile(File(directory, "streaming-sessions.json"))
    }

    @Synchronized
    private fun read(): List<Pair<Int, String>> {
        val text = try {
            file.openRead().use { stream -> String(stream.readBytes(), Charsets.UTF_8) }
        } catch (_: FileNotFoundException) {
            return emptyList()
        }
        val values = JSONArray(text)
        require(values.length() <= 32)
        return (0 until values.length()).map { index ->
            val value = values.getJSONObject(index)
            val uid = value.getInt("uid")
            val id = value.getString("sessionId")
            // A malformed entry makes the whole read throw rather than being skipped.
            require(uid > 0 && Regex("[A-Za-z0-9_-]{1,128}").matches(id))
            uid to id
        }
    }

    @Synchronized
    private fun write(values: List<Pair<Int, String>>) {
        val bytes = JSONArray(values.map {
            JSONObject().put("uid", it.first).put("sessionId", it.second)
        }).toString().toByteArray(Charsets.UTF_8)
        // AtomicFile replaces the old contents only on finishWrite, and failWrite discards the
        // partial data, so readers never see half a list.
        val stream = file.startWrite()
        try {
            stream.write(bytes)
            file.finishWrite(stream)
        } catch (error: Exception) {
            file.failWrite(stream)
            throw error
        }
    }

    @Synchronized
    fun record(uid: Int, id: String) {
        require(uid > 0 && Regex("[A-Za-z0-9_-]{1,128}").matches(id))
        // distinct makes recording the same pair twice a no-op, so the 32-entry limit counts
        // unique pairs.
        val next = (read() + (uid to id)).distinct()
        require(next.size <= 32) { "Quedan demasiadas emisiones pendientes de cerrar" }
        write(next)
    }

    @Synchronized
    fun forget(uid: Int, id: String) {
        write(read().filterNot { it.first == uid && it.second == id })
    }

    suspend fun recover(uid: Int, close: suspend (String) -> Unit) {
        for ((_, id) in read().filter { it.first == uid }) {
            // If close throws, the entry stays recorded for a later retry.
            close(id)
            forget(uid, id)
        }
    }
}
