/*
 * Gives every grid index a null content type, but indexing items still throws for out-of-range
 * indices.
 */
package com.pelririo.nelkano.ui.screens.saves

import com.pelririo.nelkano.application.SavedGame

internal class SavesGridContentTypeFactory(
    private val items: List<SavedGame>,
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
