/*
 * Gives the activity a touch-event callback bound to this session owner's requestTouchControl
 * method.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.TouchControlEvent

internal fun MainActivity.touchControlHandler(owner: SessionOwner): (TouchControlEvent) -> Unit =
    owner::requestTouchControl
