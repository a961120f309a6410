/*
 * A four-value enumeration; declaration order fixes each constant's ordinal and its compareTo
 * order.
 */
package com.pelririo.nelkano.extensions

enum class ExtensionState {
    DISABLED,
    ACTIVE,
    INCOMPATIBLE,
    FAILED
}
