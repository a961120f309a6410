/*
 * Declares one suspending unit of work whose T result is returned to whoever runs it.
 */
package com.pelririo.nelkano.extensions.runtime.android

/**
 * One step of the owner's lifecycle (approve, start, context change, host call) run by its caller.
 */
internal interface LifecycleTask<T> {
    suspend fun run(): T
}
