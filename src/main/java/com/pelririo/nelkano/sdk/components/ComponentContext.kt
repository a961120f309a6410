/*
 * Describes what a started module component gets from the host: its owner and platform, a private
 * data directory, the package's resources, and host calls whose arguments and answers travel as
 * JSON text.
 */
package com.pelririo.nelkano.sdk.components

import java.io.File

/**
 * What the host hands a started [ModuleComponent]: its owner, the platform it runs on, a private
 * data directory, the package's resources and the module's host calls.
 */
interface ComponentContext {
    val owner: String
    val platform: String
    val platformContext: Any?
    val dataDirectory: File
    val isActive: Boolean

    fun readResource(path: String): ByteArray

    /** Calls a host method with a JSON array of arguments and returns the JSON value it answered. */
    fun callHost(method: String, argumentsJson: String): String
}
