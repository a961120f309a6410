/*
 * Port that suspends until a game resource is chosen, returning its reference.
 */
package com.pelririo.nelkano.application.ports

import com.pelririo.nelkano.domain.ResourceRef

interface GameFilePicker {
    suspend fun select(): ResourceRef
}
