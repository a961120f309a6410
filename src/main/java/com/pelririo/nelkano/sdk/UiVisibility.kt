/*
 * Decides whether a contribution is shown in a given UiContext.
 */
package com.pelririo.nelkano.sdk

public data class UiVisibility(
    val systems: Set<String> = emptySet(),
    val requiresGame: Boolean = false,
    val requiresSession: Boolean = false,
    val requiresConnection: Boolean = false,
    val capabilities: Set<CapabilityId> = emptySet(),
) {
    /**
     * Every clause must pass: an empty systems set accepts any system id, and the context must
     * hold every listed capability, so an empty capability set always passes.
     */
    public fun matches(context: UiContext): Boolean =
        (systems.isEmpty() || context.systemId in systems) &&
            (!requiresGame || context.gameId != null) &&
            (!requiresSession || context.session != null) &&
            (!requiresConnection || context.connected) &&
            context.capabilities.containsAll(capabilities)
}
