/*
 * Delegates to the core session's pause call with no extra checks.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreSession

internal suspend fun pauseCore(core: CoreSession) {
    core.pause()
}
