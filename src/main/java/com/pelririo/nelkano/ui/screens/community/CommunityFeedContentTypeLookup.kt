/*
 * Maps a list index to the content type of the post at that position, using the supplied function.
 */
package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.CommunityPost

class CommunityFeedContentTypeLookup(
    private val contentType: (CommunityPost) -> Any?,
    private val items: List<CommunityPost>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
