package com.pelririo.nelkano.modular

/**
 * Mantiene activo el chat de la comunidad mientras la actividad está en primer plano.
 */
 suspend fun runChatInForeground(app: NelkanoApplication) {
    // Suspends for as long as the community chat call keeps running.
    app.community().runChatInForeground()
}
