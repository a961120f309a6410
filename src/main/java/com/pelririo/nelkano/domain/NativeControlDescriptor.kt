/*
 * Describes one control on a named port; by default it is a button ranging 0.0 to 1.0, starting at
 * 0.0.
 */
package com.pelririo.nelkano.domain

data class NativeControlDescriptor(
    val port: String,
    val id: String,
    val name: String,
    val kind: String = "button",
    val min: Double = 0.0,
    val max: Double = 1.0,
    val defaultValue: Double = 0.0,
    val legacyKey: Int? = null,
    val semantic: String? = null,
)
