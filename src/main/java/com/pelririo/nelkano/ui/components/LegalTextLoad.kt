/*
 * Pairs a requested legal asset path with its loaded text pages or failure.
 */
package com.pelririo.nelkano.ui.components

internal data class LegalTextLoad(val path: String, val result: Result<List<String>>)
