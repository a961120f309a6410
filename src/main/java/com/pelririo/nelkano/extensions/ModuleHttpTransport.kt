/*
 * Performs a GET with extra headers and returns whatever read makes of the response.
 */
package com.pelririo.nelkano.extensions

import okhttp3.HttpUrl

interface ModuleHttpTransport {
    suspend fun <T> get(
        url: HttpUrl,
        headers: Map<String, String> = emptyMap(),
        read: (ModuleHttpResponse) -> T,
    ): T
}
