/*
 * Stores the latest diagnostic JSON for each owner, named by the owner text before any '@', and
 * appends non-progress events to a bounded history. Calls are synchronized, and every failure is
 * swallowed, including a name outside lowercase letters, digits, dots and hyphens.
 */
package com.pelririo.nelkano.extensions

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONObject

class OnlineRelayDiagnostics(private val directory: File) {
    @Synchronized fun record(owner: String, value: JSONObject) {
        try {
            val baseName = owner.substringBefore('@')
            require(baseName.matches(Regex("[a-z0-9.-]{1,128}")))
            directory.mkdirs()
            val target = File(directory, "$baseName.json")
            val temporary = File(directory, "$baseName.writing")
            val payload = value.toString()
            temporary.writeText(payload)
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            if (value.optString("event") != "progress") {
                val history = File(directory, "$baseName.jsonl")
                val lines = (if (history.isFile) history.readLines().takeLast(63) else emptyList()) + value.toString()
                history.writeText(lines.joinToString("\n", postfix = "\n"))
            }
        } catch (e: Exception) {
            // Diagnostics are best-effort; failures are ignored.
        }
    }
}
