/*
 * Carries one keyboard event aimed at a session: its keys, whether they are pressed or released,
 * and its input source.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreKeyboardKey
import com.pelririo.nelkano.domain.CoreKeyboardSource
import com.pelririo.nelkano.domain.SessionReference

/**
 * Defaults give a physical key press with no touch context.
 */
data class SessionKeyboardRequest(
    val reference: SessionReference,
    val epoch: Long,
    val keys: Set<CoreKeyboardKey>,
    val release: Boolean = false,
    val source: CoreKeyboardSource = CoreKeyboardSource.PHYSICAL,
    val touchContext: TouchControlContext? = null,
)
