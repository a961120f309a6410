/*
 * Adapts UsageStatistics.choose into a (Boolean) -> Unit callback, passing the allowed flag
 * straight through.
 */
package com.pelririo.nelkano.ui

import com.pelririo.nelkano.application.UsageStatistics

private class UsageStatisticsChoiceAction(private val usageStatistics: UsageStatistics) : (Boolean) -> Unit {
    override fun invoke(allowed: Boolean) = usageStatistics.choose(allowed)
}
