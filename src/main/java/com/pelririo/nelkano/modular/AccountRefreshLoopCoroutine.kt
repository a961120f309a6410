package com.pelririo.nelkano.modular

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Renueva la sesión de la cuenta cada minuto mientras la corrutina siga activa. La primera renovación es forzada; si la
 * cuenta cambió se avisa a las extensiones, y en cada vuelta se refresca la comunidad y sus notificaciones.
 */
@Suppress("detekt.NestedBlockDepth")
 suspend fun refreshAccountLoop(app: NelkanoApplication, activity: MainActivity) {
    var first = true
    while (currentCoroutineContext().isActive) {
        // Only the first pass forces the refresh; extensions hear about it only when the account
        // changed.
        if (app.account().refreshSession(first)) {
            app.extensions().accountChanged()
        }
        // The community and notifications are refreshed on every pass, even when the account did
        // not change.
        app.community().refreshAccount()
        activity.syncCommunityNotifications()
        // One pass per minute; cancellation during this delay ends the loop before the next
        // refresh.
        delay(60_000)
        first = false
    }
}
