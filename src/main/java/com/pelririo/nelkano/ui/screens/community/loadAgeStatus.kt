/*
 * Fetches the community's age status and hands the result to the age state holder through
 * setAgeStatus.
 */
package com.pelririo.nelkano.ui.screens.community

import androidx.compose.runtime.MutableState

import com.pelririo.nelkano.application.Community
import com.pelririo.nelkano.application.CommunityAgeStatus

internal suspend fun loadAgeStatus(
    community: Community,
    age: MutableState<CommunityAgeStatus?>
) {
    age.setAgeStatus(community.ageStatus())
}
