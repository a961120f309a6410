/*
 * Pairs a string id with the ResourceRef that holds its content.
 */
package com.pelririo.nelkano.domain

data class NativeResourceBinding(val id: String, val content: ResourceRef)
