/*
 * Bundles an owner, its expected profile documents and the string values to write.
 */
package com.pelririo.nelkano.extensions

data class ModuleProfileChange(val owner: String, val expected: List<ModuleProfileDocument>, val values: Map<String, String>)
