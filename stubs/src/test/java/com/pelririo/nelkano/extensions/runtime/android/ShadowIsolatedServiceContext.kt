// STAND-IN (test only): Robolectric has no bindIsolatedService; this shadow binds the runtime service in-process.
package com.pelririo.nelkano.extensions.runtime.android

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowContextImpl

/**
 * Robolectric runs no isolated processes and has no bindIsolatedService. As Android does, each
 * isolated bind starts its own RuntimeService (its own process there, its own instance here), and
 * the connection gets the binder that service's onBind gives for the intent; unbinding hands the
 * intent to onUnbind and destroys the service.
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
    ): Boolean {
        val runtime = Robolectric.buildService(RuntimeService::class.java, service).create().get()
        val binder = runtime.onBind(service)
        synchronized(bound) { bound[connection] = runtime to service }
        executor.execute { connection.onServiceConnected(ComponentName(runtime, RuntimeService::class.java), binder) }
        return true
    }

    @Implementation
    override fun unbindService(connection: ServiceConnection) {
        val (runtime, intent) = synchronized(bound) { bound.remove(connection) } ?: return super.unbindService(connection)
        runtime.onUnbind(intent)
        runtime.onDestroy()
    }

    companion object {
        private val bound = linkedMapOf<ServiceConnection, Pair<RuntimeService, Intent>>()

        @Resetter
        @JvmStatic
        fun destroyRuntimes() {
            val services = synchronized(bound) { bound.values.toList().also { bound.clear() } }
            services.forEach { (runtime, _) -> runtime.onDestroy() }
        }
    }
}
