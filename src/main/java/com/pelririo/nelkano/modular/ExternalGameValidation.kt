/*
 * Turns the registry's validateExternalGame extension into a three-argument function, passing the
 * two strings in order and adding no checks of its own.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SystemRegistry
import com.pelririo.nelkano.application.validateExternalGame
import java.io.File

/**
 * Returns the registry's verdict on whether the external game file is valid for the two given
 * strings.
 */
private class ExternalGameValidation(private val registry: SystemRegistry) : (String, String, File) -> Boolean {
    override fun invoke(first: String, second: String, file: File) = registry.validateExternalGame(first, second, file)
}
