/*
 * Catalog failure carrying an optional retry delay in seconds and an optional status code.
 */
package com.pelririo.nelkano.application

class ModuleCatalogException(
    message: String,
    val retryAfterSeconds: Long? = null,
    val statusCode: Int? = null,
) : Exception(message)
