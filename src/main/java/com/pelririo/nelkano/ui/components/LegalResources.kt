/*
 * Splits long legal texts into display pages and parses a JSON catalog of notices and documents,
 * keeping only those for one product. Catalog parsing fails fast instead of returning partial
 * data. It throws on an unsupported schema version, on blank required fields and on asset paths
 * outside the legal folders.
 */
package com.pelririo.nelkano.ui.components

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Texts of up to 12000 chars stay one page, and longer ones are cut into pages of at most 12000
 * chars. For example, a 20000-char text whose only newline in the scanned range is at index 9999
 * gives pages of 10000 and 10000 chars.
 */
internal fun legalTextPages(text: String): List<String> {
    if (text.length <= 12000) return listOf(text)
    val pages = mutableListOf<String>()
    var start = 0
    while (start < text.length) {
        var end = minOf(start + 12000, text.length)
        if (end < text.length) {
            // Prefer ending the page right after a line break in the second half of the chunk.
            val lowerBound = end - 1
            // If no newline lies between start+6000 and end-1, the page is cut at the full 12000
            // chars.
            val minimumEnd = start + 6000
            var boundary = lowerBound
            while (boundary >= minimumEnd) {
                if (text[boundary] == '\n') {
                    end = boundary + 1
                    break
                }
                boundary--
            }
            // Never split a surrogate pair across pages.
            if (text[end - 1].isHighSurrogate() && text[end].isLowSurrogate()) end--
        }
        pages += text.substring(start, end)
        start = end
    }
    return pages
}

internal fun legalCatalog(text: String, product: String): LegalCatalog {
    val root = Json.parseToJsonElement(text).jsonObject
    // Any schema version other than the integer 1 is rejected.
    require(root["schemaVersion"]?.jsonPrimitive?.int == 1)
    fun JsonObject.appliesToProduct(): Boolean =
        this["products"]?.jsonArray.orEmpty().any { it.jsonPrimitive.content == product }
    // The entries array is mandatory, and the !! throws if it is absent. Entries with no products
    // array, or whose array does not list this product, are dropped.
    val notices = root["entries"]!!.jsonArray.map { it.jsonObject }
        .filter { it.appliesToProduct() }
        .map {
            LegalNotice(
                id = it.required("id"),
                name = it.required("name"),
                version = it.string("version"),
                license = it.required("license"),
                path = legalTextPath(it.required("noticePath")),
            )
        }
    // Documents are optional and give an empty list when the key is absent.
    val documents = (root["documents"]?.jsonArray ?: emptyList()).map { it.jsonObject }
        .filter { it.appliesToProduct() }
        .map {
            LegalDocument(
                id = it.required("id"),
                titleEs = it.required("titleEs"),
                titleEn = it.required("titleEn"),
                pathEs = legalTextPath(it.required("noticePathEs")),
                pathEn = legalTextPath(it.required("noticePathEn")),
            )
        }
    return LegalCatalog(notices, documents)
}

/**
 * Missing keys, JSON null and non-primitive values all read as an empty string, so version may be
 * empty.
 */
private fun JsonObject.string(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

/**
 * Blank values, including whitespace-only strings, fail with IllegalArgumentException.
 */
private fun JsonObject.required(key: String): String =
    string(key).also { require(it.isNotBlank()) }

// Only relative asset paths under the legal folders, without traversal or empty segments.
private fun legalTextPath(value: String): String {
    require(value.startsWith("legal/notices/") || value.startsWith("legal/documents/"))
    // For example, legal/notices/../x and legal/notices//x both fail, and so does a trailing
    // slash, which leaves an empty last segment.
    require(value.split('/').none { it == ".." || it.isEmpty() } && '\\' !in value)
    return value
}
