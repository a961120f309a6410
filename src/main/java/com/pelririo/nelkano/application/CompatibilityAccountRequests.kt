/*
 * Accepts only POST requests whose path is exactly the resolve or rate path under the
 * compatibility base.
 */
package com.pelririo.nelkano.application

object CompatibilityAccountRequests {
    private const val base = "/api/nelkano/v1/compatibility"
    fun allowed(method: String, path: String): Boolean =
        method == "POST" && path in setOf("$base/resolve", "$base/rate")
}
