/*
 * Describes one entry a module adds to a UI slot: its label, action, ordering, JSON payload and
 * placement, and the UiVisibility rules that decide where it appears.
 */
package com.pelririo.nelkano.sdk

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

public data class UiContribution(
    val moduleId: ModuleId,
    val id: String,
    val slot: UiSlot,
    val label: String,
    val actionId: String,
    val order: Int = 0,
    val enabled: Boolean = true,
    val visibility: UiVisibility = UiVisibility(),
    val payload: JsonObject = buildJsonObject {},
    val icon: String? = null,
    val iconOwner: ModuleId? = null,
    val kind: String = "action",
    val category: String = "general",
    val description: String? = null,
    val section: String? = null,
    val checked: Boolean = false,
    val placement: JsonObject = buildJsonObject {},
    val badgeCount: Int = 0,
) {
    init {
        // Counts outside 0 to 999, such as -1 or 1000, make construction throw
        // IllegalArgumentException.
        require(badgeCount in 0..999) { "invalid-badge-count" }
    }
}
