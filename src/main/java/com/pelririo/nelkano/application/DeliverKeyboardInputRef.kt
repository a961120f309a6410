/*
 * Passes a keyboard request unchanged to the owner's deliverKeyboardInput.
 */
package com.pelririo.nelkano.application

private class DeliverKeyboardInputRef(private val owner: SessionOwner) {
    suspend operator fun invoke(request: SessionKeyboardRequest) =
        owner.deliverKeyboardInput(request)
}
