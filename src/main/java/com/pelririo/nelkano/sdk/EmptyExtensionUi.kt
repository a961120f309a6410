/*
 * ExtensionUi that offers no buttons in any slot; invoke always returns false.
 */
package com.pelririo.nelkano.sdk

object EmptyExtensionUi : ExtensionUi {
    override fun buttons(slot: UiSlot, context: UiContext): List<ExtensionButton> = emptyList()

    override suspend fun invoke(button: ExtensionButton): Boolean = false
}
