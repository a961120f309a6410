package com.pelririo.nelkano.community

import com.pelririo.nelkano.application.CommunityProfile

/**
 * Returns the same ownProfile data that publishPost uses for the author.
 */
internal suspend fun CommunityWebService.profile(uid: Int): CommunityProfile = ownProfile(uid)
