/*
 * Reads legal text by asset path, and implementations may throw IOException.
 */
package com.pelririo.nelkano.ui.components

import java.io.IOException

interface LegalTextReader {
    @Throws(IOException::class)
    fun read(path: String): String
}
