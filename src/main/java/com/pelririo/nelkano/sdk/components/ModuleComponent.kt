/*
 * Defines the lifecycle the host drives for a module's compiled code: it is constructed, started
 * once with a context, answers method calls as JSON text and is closed when the module stops.
 */
package com.pelririo.nelkano.sdk.components

/**
 * Compiled code shipped inside a module package. The host creates it with its public no-argument
 * constructor, starts it once, sends it method calls as JSON text and closes it when the module stops.
 */
interface ModuleComponent {
    fun start(context: ComponentContext)

    /** Answers a method call; the argument and the result are JSON text, null meaning no answer. */
    fun invoke(method: String, argumentJson: String): String?

    fun close()
}
