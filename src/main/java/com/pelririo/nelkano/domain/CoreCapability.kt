/*
 * Lists five optional features that a core descriptor can declare in its capability set.
 */
package com.pelririo.nelkano.domain

enum class CoreCapability {
    SAVE_STATES,
    PERSISTENT_SAVES,
    TOUCH_INPUT,
    DUAL_SCREEN,
    RESET,
}
