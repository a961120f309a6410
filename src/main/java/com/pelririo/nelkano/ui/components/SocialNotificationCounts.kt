/*
 * Holds social message and request counts, both zero by default, plus their sum.
 */
package com.pelririo.nelkano.ui.components

data class SocialNotificationCounts(
    val messages: Int = 0,
    val requests: Int = 0
) {
    val total: Int get() = messages + requests
}
