/*
 * Orders extension buttons by the value playerSettingsOrder returns for each contribution's module
 * id and id, smallest first.
 */
package com.pelririo.nelkano.ui.screens.player

import com.pelririo.nelkano.sdk.ExtensionButton

private class PlayerSettingsOrderComparator : Comparator<ExtensionButton> {
    override fun compare(a: ExtensionButton, b: ExtensionButton) =
        compareValues(
            playerSettingsOrder(a.contribution.moduleId.value, a.contribution.id),
            playerSettingsOrder(b.contribution.moduleId.value, b.contribution.id),
        )
}
