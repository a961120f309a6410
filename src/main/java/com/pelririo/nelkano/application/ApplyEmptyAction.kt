/*
 * Invoking this action completes immediately with Unit and has no effects.
 */
package com.pelririo.nelkano.application

class ApplyEmptyAction {
    suspend operator fun invoke() = Unit
}
