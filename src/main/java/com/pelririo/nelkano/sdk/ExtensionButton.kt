package com.pelririo.nelkano.sdk

/**
 * A concrete screen button.
 *
 * [visuallyEnabled] is [pendingVisualEnabled] while that is set, otherwise [contribution.enabled].
 */
data class ExtensionButton(
    val contribution: UiContribution,
    val context: UiContext,
    val revision: Long = 0,
    val pendingVisualEnabled: Boolean? = null,
) {
    /**
     * A pending value overrides the contribution, so the button can look toggled before a new
     * contribution arrives.
     */
    val visuallyEnabled: Boolean get() = pendingVisualEnabled ?: contribution.enabled
}
