/*
 * Wraps NativeSystemFiles as a (String, ByteArray) -> Unit function that passes each name and its
 * bytes to validate.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.adapters.cores.NativeSystemFiles

private class SystemFileValidation(private val files: NativeSystemFiles) : (String, ByteArray) -> Unit {
    override fun invoke(name: String, bytes: ByteArray) = files.validate(name, bytes)
}
