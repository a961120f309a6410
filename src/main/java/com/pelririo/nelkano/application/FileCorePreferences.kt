/*
 * Stores per-game and per-system engine choices as a JSON object with "games" and "systems" maps.
 * The file is loaded once at construction, and snapshots are then served from memory. Writes
 * persist through `NativeEngineStorage.atomic` before the in-memory snapshot is replaced.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CorePreferences
import com.pelririo.nelkano.domain.CorePreferencesSnapshot
import org.json.JSONObject
import java.io.File

class FileCorePreferences(file: File) : CorePreferences {
    private val file = file.canonicalFile
    /**
     * A non-string value, more than 10,000 keys, or a value length outside 1..512 throws inside
     * runCatching, so the whole file falls back to an empty snapshot.
     */
    @Volatile private var current = if (file.isFile) runCatching {
        val json = JSONObject(file.readText())
        fun read(key: String): Map<String, String> {
            val object_ = json.optJSONObject(key) ?: return emptyMap()
            require(object_.length() <= 10_000)
            return object_.keys().asSequence().associateWith { object_.getString(it).also { value -> require(value.length in 1..512) } }
        }
        CorePreferencesSnapshot(read("games"), read("systems"))
    }.getOrDefault(CorePreferencesSnapshot()) else CorePreferencesSnapshot()

    override fun snapshot() = current

    // The snapshot is published only after it has been persisted; the file
    // write is blocking.
    override suspend fun write(value: CorePreferencesSnapshot) {
        // Allows at most 10,000 game entries and 256 system entries.
        require(value.games.size <= 10_000 && value.systems.size <= 256)
        file.parentFile.mkdirs()
        NativeEngineStorage.atomic(file, JSONObject()
            .put("games", JSONObject(value.games))
            .put("systems", JSONObject(value.systems)).toString().toByteArray())
        current = value
    }
}
