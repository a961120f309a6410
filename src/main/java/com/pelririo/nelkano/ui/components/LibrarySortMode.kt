/*
 * Sort orders for orderedLibrary and orderedSaves: by title, or by date either way.
 */
package com.pelririo.nelkano.ui.components

enum class LibrarySortMode {
    ALPHABETICAL,
    DATE_ASC,
    DATE_DESC,
}
