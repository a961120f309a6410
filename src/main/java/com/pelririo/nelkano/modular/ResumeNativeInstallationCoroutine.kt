package com.pelririo.nelkano.modular

/**
 * Reanuda la instalación nativa pendiente de las extensiones cuando la actividad vuelve a primer plano.
 */
 suspend fun resumeNativeInstallation(app: NelkanoApplication) {
    // Suspends until the extensions' native installation call returns.
    app.extensions().resumeNativeInstallation()
}
