/*
 * Pairs a catalog revision with an optional bearer; toString shows only whether a bearer is set,
 * never its value.
 */
package com.pelririo.nelkano.application

class ModuleCatalogCredentials(
    val revision: Long,
    val bearer: String?,
) {
    override fun toString(): String =
        "ModuleCatalogCredentials(revision=$revision, authenticated=${bearer != null})"
}
