/*
 * Holds a fixed set of module ids and supports membership checks with in.
 */
package com.pelririo.nelkano.extensions

object EssentialModules {
    val ids = setOf("nelkano.appearance","nelkano.basics","nelkano.control-editor","nelkano.friends","nelkano.multiplayer")
    operator fun contains(id:String) = id in ids
}
