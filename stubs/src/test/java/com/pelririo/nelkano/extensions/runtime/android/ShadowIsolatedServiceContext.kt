// STAND-IN (test only): Robolectric has no bindIsolatedService; this shadow binds the runtime service in-process.
package com.pelririo.nelkano.extensions.runtime.android

import android.content.Intent
import android.content.ServiceConnection
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

/**
 * Robolectric runs no isolated processes and has no bindIsolatedService; this shadow binds the
 * service the ordinary way, in this process, so the runtime binder set up by the test is handed
 * to the connection.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class ShadowIsolatedServiceContext : ShadowContextImpl() {
    @Implementation
    protected fun bindIsolatedService(
        service: Intent,
        flags: Int,
        instanceName: String,
        executor: Executor,
        connection: ServiceConnection,
    ): Boolean = bindService(service, flags, executor, connection)
}
