package com.pelririo.nelkano.sdk

/**
 * The name of a capability a module declares, for example "saves.read".
 */
@JvmInline
value class CapabilityId(val value: String)
