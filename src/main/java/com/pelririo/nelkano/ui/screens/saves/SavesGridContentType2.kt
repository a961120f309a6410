package com.pelririo.nelkano.ui.screens.saves

internal class SavesGridContentType2(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Items share a single content type.
    override fun invoke(index: Int): Any? {
        // The lookup throws on an invalid index; the content type is always null.
        items[index]
        return null
    }
}
