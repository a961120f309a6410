/*
 * Syncs push registration against the community gateway, swallowing every exception except
 * cancellation, which is rethrown so coroutine cancellation still propagates.
 */
package com.pelririo.nelkano.modular

import java.util.concurrent.CancellationException

internal suspend fun syncCommunityNotifications(app: NelkanoApplication) {
    try {
        app.communityNotifications.sync(app.community())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (ignored: Exception) {
        // Sync failures are ignored; only cancellation propagates.
    }
}
