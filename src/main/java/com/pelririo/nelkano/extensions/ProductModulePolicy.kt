/*
 * Marks module ids in a fixed set as excluded; requireAvailable throws IllegalArgumentException
 * with a fixed message for them.
 */
package com.pelririo.nelkano.extensions

object ProductModulePolicy {
    val excludedIds = setOf("nelkano.patches")
    fun isExcluded(id: String) = id in excludedIds
    fun requireAvailable(id: String) =
        require(!isExcluded(id)) {
            "Parches está excluido temporalmente de la aplicación; su revisión está pendiente"
        }
}
