/*
 * Installs a frame rule on the engine's mod port, throwing IllegalStateException first if the
 * session is closed.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.CoreFrameRule

internal suspend fun ThreadedCoreSession.modPortInstallRule(rule: CoreFrameRule) {
    check(!closed)
    engine.modPort.installRule(rule)
}
