/*
 * Holds a profile entry's key, its revision number and its JSON text.
 */
package com.pelririo.nelkano.extensions

data class ModuleProfileDocument(val key: String, val revision: Long, val json: String)
