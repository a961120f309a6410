/*
 * Copies one native save of the active game into a local file through the session's probe calls.
 * Each call first requires that the session state is Active for the requested game. acquire lists
 * the saves, finds the requested one by id and version, then reads it in 65,536-byte chunks into
 * the destination. Finally it checks the file's length and hash against the listed version, and
 * returns the listed entry.
 */
package com.pelririo.nelkano.platform.android

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.SessionReference
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.Base64

internal class AndroidReportNativeSaves(private val sessions: SessionOwner) {
    /**
     * Throws IllegalStateException "no-active-game" when no session is active or the active game
     * has a different id.
     */
    private fun session(game: GameId): SessionState.Active =
        (sessions.state.value as? SessionState.Active)?.takeIf { it.game.id == game } ?: error("no-active-game")

    suspend fun list(game: GameId): JSONArray {
        val active = session(game)
        return JSONArray(sessions.probe(active.session, METHOD_LIST, "{}"))
    }

    suspend fun acquire(game: GameId, request: JSONObject, destination: File): JSONObject {
        val active = session(game)
        // The list is fetched again rather than trusting the request, so a save removed since the
        // form was built fails with "stale-native-save".
        val list = JSONArray(sessions.probe(active.session, METHOD_LIST, "{}"))
        val state = (0 until list.length()).map { list.getJSONObject(it) }
            .firstOrNull { it.getString("id") == request.getString("stateId") } ?: error("stale-native-save")
        require(state.getString("version") == request.getString("version")) { "El guardado ha cambiado. Abre de nuevo el formulario." }
        val size = state.getLong("size")
        require(size in 1..268_435_456L) { "native-save-size" }
        destination.outputStream().use { output ->
            var offset = 0L
            while (offset < size) {
                val response = JSONObject(sessions.probe(active.session, METHOD_READ, JSONObject()
                    .put("id", state.getString("id"))
                    .put("version", state.getString("version"))
                    .put("offset", offset)
                    .put("length", 65_536)
                    .toString()))
                val bytes = Base64.getDecoder().decode(response.getString("data"))
                // Each chunk must report the same total size and hold exactly the remaining bytes,
                // capped at 65,536. For a size of 100,000, offset 0 expects 65,536 bytes and
                // offset 65,536 expects 34,464. The expected count is never zero inside the loop,
                // so every pass advances the offset.
                require(response.getLong("size") == size && bytes.size.toLong() == minOf(65_536L, size - offset)) { "native-save-changed" }
                output.write(bytes)
                offset += bytes.size
            }
        }
        // The version string doubles as the content hash, so any change to the save between chunks
        // is caught here.
        require(destination.length() == size && ReportMultipartTransport.sha(destination) == state.getString("version")) {
            "El guardado ha cambiado durante la copia. Vuelve a intentarlo."
        }
        return state
    }

    private companion object {
        const val METHOD_LIST = "reports.native_saves.list"
        const val METHOD_READ = "reports.native_saves.read"
    }
}
