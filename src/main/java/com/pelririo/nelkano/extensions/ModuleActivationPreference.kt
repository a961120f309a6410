package com.pelririo.nelkano.extensions

/** Combines an explicit activation preference with the legacy active/error state. */
object ModuleActivationPreference {
    /**
     * An explicit preference wins; without one, a module that was active or had recorded an error
     * stays enabled.
     */
    fun restore(enabled: Boolean?, legacyActive: Boolean, legacyError: String?): Boolean =
        enabled ?: (legacyActive || !legacyError.isNullOrBlank())
}
