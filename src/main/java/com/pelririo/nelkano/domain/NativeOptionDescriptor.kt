package com.pelririo.nelkano.domain

/** Opción declarada por un motor nativo, con sus valores tipados. */
data class NativeOptionDescriptor(
    val id: String,
    val name: String,
    val type: String = "enum",
    val defaultValue: String = "",
    val values: List<NativeOptionValue> = emptyList(),
    val min: Double? = null,
    val max: Double? = null,
    val step: Double? = null,
    val requiresRestart: Boolean = false,
)
