/*
 * Passes each usage playback value from the session owner to usage statistics for as long as
 * collection runs.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.UsageStatistics

internal suspend fun observeUsagePlayback(
    sessions: SessionOwner,
    usageStatistics: UsageStatistics
) = sessions.usagePlayback.collect(usageStatistics::observe)
