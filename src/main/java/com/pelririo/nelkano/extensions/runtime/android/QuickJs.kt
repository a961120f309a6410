/*
 * Loads the nelkano_quickjs native library on first access and exposes its create, eval and
 * destroy calls, which work on a Long handle.
 */
package com.pelririo.nelkano.extensions.runtime.android

object QuickJs {
    init { System.loadLibrary("nelkano_quickjs") }
    external fun create(owner: RuntimeSession): Long
    external fun eval(handle: Long, script: String, module: Boolean = false): String
    external fun destroy(handle: Long)
}
