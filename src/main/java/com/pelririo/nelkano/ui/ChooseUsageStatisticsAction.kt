/*
 * Adapts UsageStatistics.choose into a (Boolean) -> Unit callback that forwards the user's
 * allow-or-deny answer unchanged.
 */
package com.pelririo.nelkano.ui

import com.pelririo.nelkano.application.UsageStatistics

private class ChooseUsageStatisticsAction(private val usageStatistics: UsageStatistics) : (Boolean) -> Unit {
    override fun invoke(allowed: Boolean) = usageStatistics.choose(allowed)
}
