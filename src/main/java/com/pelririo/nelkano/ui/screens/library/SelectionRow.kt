/*
 * Holds one selectable row keyed by module and id, and matches it to an extension button only when
 * both equal the button contribution's module and id.
 */
package com.pelririo.nelkano.ui.screens.library

import com.pelririo.nelkano.sdk.ExtensionButton
import com.pelririo.nelkano.sdk.ModuleId

/**
 * The destructive flag is computed from module and id, so it is not passed in.
 */
internal data class SelectionRow(
    val module: ModuleId,
    val id: String,
    val label: String,
    val iconOwner: ModuleId,
    val icon: String?,
    val enabled: Boolean,
) {
    /** True for the basics module's delete-games row. */
    val destructive: Boolean get() =
        module.value == "nelkano.basics" && id == "delete-games"

    fun matches(button: ExtensionButton): Boolean =
        module == button.contribution.moduleId && id == button.contribution.id
}
