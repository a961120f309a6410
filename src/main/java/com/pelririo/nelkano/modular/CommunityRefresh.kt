/*
 * Suspends while the given community refreshes its account, returning whatever refreshAccount
 * yields.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.platform.android.AndroidCommunity

internal suspend fun refreshCommunityAccount(community: AndroidCommunity) = community.refreshAccount()
