/*
 * Maps a list index to the key of the post at that position, using the supplied function.
 */
package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.CommunityPost

class CommunityFeedKeyLookup(
    private val key: (CommunityPost) -> Any,
    private val items: List<CommunityPost>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
