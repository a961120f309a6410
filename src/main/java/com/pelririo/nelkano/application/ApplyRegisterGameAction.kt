/*
 * Each invocation registers the one game descriptor given at construction with the store.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameDescriptor

class ApplyRegisterGameAction(private val store: FileGameTransferStore, private val descriptor: GameDescriptor) {
    suspend operator fun invoke() {
        store.registerGame(descriptor)
    }
}
