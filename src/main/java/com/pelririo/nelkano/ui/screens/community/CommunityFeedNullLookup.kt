package com.pelririo.nelkano.ui.screens.community

import com.pelririo.nelkano.application.CommunityPost

// Default content type for feed items: every post gets none.
object CommunityFeedNullLookup : (CommunityPost) -> Nothing? {
    override fun invoke(item: CommunityPost): Nothing? = null
}
