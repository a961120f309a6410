/*
 * Holds a response's status, headers, body stream and length, with -1 meaning unknown; header
 * lookup ignores case and returns the first match.
 */
package com.pelririo.nelkano.extensions

import java.io.InputStream

data class ModuleHttpResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: InputStream,
    val length: Long = -1L,
) {
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, true) }?.value
}
