/*
 * Interface that returns the descriptors of the cores available for selection.
 */
package com.pelririo.nelkano.domain

interface CoreCatalog {
    fun availableCores(): List<CoreDescriptor>
}
