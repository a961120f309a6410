/*
 * Allows any system id except those in a fixed exclusion set chosen per platform preset.
 */
package com.pelririo.nelkano.domain

class SystemAvailability private constructor(private val excluded: Set<String>) {
    fun allows(systemId: String): Boolean = systemId !in excluded

    fun requireAvailable(systemId: String) {
        // Fails with IllegalArgumentException, naming the system through GameSystems.names or the
        // raw id.
        require(allows(systemId)) {
            "${GameSystems.names[systemId] ?: systemId} no está disponible temporalmente en esta aplicación."
        }
    }

    companion object {
        val ALL = SystemAvailability(emptySet())
        /**
         * The desktop and Android presets exclude only "switch"; ALL excludes nothing.
         */
        val DESKTOP = SystemAvailability(setOf("switch"))
        val ANDROID = SystemAvailability(setOf("switch"))
    }
}
