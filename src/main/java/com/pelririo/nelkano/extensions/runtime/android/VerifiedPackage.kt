/*
 * Holds a verified extension package: its parsed manifest, file entries, author and raw archive
 * bytes, with a SHA-256 hex digest of the bytes computed by default. Helpers flag packages that
 * need external native code.
 */
package com.pelririo.nelkano.extensions.runtime.android

import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

public data class VerifiedPackage(val manifest: JSONObject, val files: Map<String, ByteArray>, val author: String, val bytes: ByteArray, var archiveFile: File? = null,
    val artifacts: Map<String, File> = emptyMap(),
    val archiveSha256: String = digest(bytes),
) {
    /**
     * Reparses the raw manifest.json entry when present, otherwise the serialized manifest.
     */
    public val manifestJson: JsonObject get() = Json.parseToJsonElement(files["manifest.json"]?.decodeToString() ?: manifest.toString()).jsonObject
    public val id: String get() = manifest.getString("id")
    public val capabilities: Set<String> get() = manifest.getJSONArray("capabilities").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
}

const val NATIVE_MODULE_UNAVAILABLE = "Esta edición no permite módulos con código nativo externo."

/**
 * Each byte becomes two lowercase hex digits, giving 64 characters.
 */
fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * For example, format 1 with capability "native.audio" returns true.
 */
fun usesExternalNativeCode(format: Int, capabilities: Set<String>): Boolean =
    format == 2 || capabilities.any { it.startsWith("native.") }
