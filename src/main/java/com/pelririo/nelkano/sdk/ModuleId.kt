package com.pelririo.nelkano.sdk

/**
 * The id of a module, as written in its manifest; compared and hashed by its text.
 */
@JvmInline
value class ModuleId(val value: String)
