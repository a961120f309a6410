/*
 * Starts and talks to native emulation engines that run as bound Android services. There are two
 * kinds: an in-app worker that loads a downloaded library, and a separate installed package whose
 * release code, signing certificate and APK hash must match the endpoint. component checks the
 * target first, then connect binds to it and sends read-only resource descriptors in transaction
 * 1. The reply gives a session token, a socket and remapped paths, which channel wraps as streams
 * and open turns into a session. Rendering goes either to a SurfaceView or to an offscreen
 * ImageReader, and Bound.close ends the session and unbinds once.
 */
package com.pelririo.nelkano.adapters.cores

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Process
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.NativeEngineConnector
import com.pelririo.nelkano.domain.NativeEngineDescriptor

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

internal class AndroidNativeEngineConnector(
    context: Context,
    private val endpoint: (NativeEngineDescriptor) -> NativeEngineEndpoint,
    private val resources: suspend (NativeEngineDescriptor, GameDescriptor, CoreBinding) -> NativeEngineOpenContext,
    private val hostService: String? = null
) : NativeEngineConnector {
    /**
     * Binding and unbinding both go through this application context, so each unbindService call
     * is made on the same context that made the binding.
     */
    private val context = context.applicationContext

    /**
     * Returns the component to bind only after every check passes. Any failure throws
     * IllegalArgumentException with a short code. The host-worker path needs a configured
     * hostService and an existing library file. Its service must be unexported, owned by this
     * app's uid and run in a process other than the app's default one.
     */
    private fun component(endpoint: NativeEngineEndpoint): ComponentName {
        if (endpoint.hostWorker) {
            val library = endpoint.library
            if (hostService == null || library == null || !library.isFile) throw IllegalArgumentException("downloaded-engines-disabled")
            val component = ComponentName(context.packageName, hostService)
            val info = context.packageManager.getServiceInfo(component, 0)
            if (info.exported || info.applicationInfo.uid != Process.myUid() || info.processName == context.packageName) throw IllegalArgumentException("native-host-worker-component")
            return component
        }
        val packageId = requireNotNull(endpoint.packageId)
        val service = requireNotNull(endpoint.service)
        // A service name that starts with a dot is taken as relative to the package, so ".Engine"
        // in package "a.b" becomes "a.b.Engine".
        val component = ComponentName(packageId, if (service.startsWith('.')) "$packageId$service" else service)
        val packages = context.packageManager
        val info = packages.getServiceInfo(component, 0)
        // An external engine must be exported, belong to another uid and have both the application
        // and the service enabled.
        if (!info.exported || info.applicationInfo.uid == Process.myUid() || !info.applicationInfo.enabled || !info.enabled) throw IllegalArgumentException("native-engine-component")
        if (info.applicationInfo.targetSdkVersion < 36 /* Build.VERSION_CODES.BAKLAVA */) throw IllegalArgumentException("native-engine-target")
        // The permission and component flags fill in the arrays checked below, and the signing
        // flag fills in signers. Older platforms fall back to the deprecated signatures field.
        val flags = PackageManager.GET_PERMISSIONS or PackageManager.GET_SERVICES or
            PackageManager.GET_PROVIDERS or PackageManager.GET_RECEIVERS or PackageManager.GET_ACTIVITIES or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val package_ = packages.getPackageInfo(packageId, flags)
        // An external engine must be a headless package exposing exactly one exported service.
        if (package_.sharedUserId != null || !package_.requestedPermissions.isNullOrEmpty() || !package_.activities.isNullOrEmpty() || !package_.providers.isNullOrEmpty() || !package_.receivers.isNullOrEmpty() || (package_.services ?: emptyArray()).count { it.exported } != 1) throw IllegalArgumentException("native-engine-headless-package")
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) package_.longVersionCode else @Suppress("DEPRECATION") package_.versionCode.toLong()
        // The installed version must equal the pinned release code exactly, so both upgrades and
        // downgrades are rejected.
        if (versionCode != endpoint.releaseCode) throw IllegalArgumentException("native-engine-release")
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) package_.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") package_.signatures
        val expected = requireNotNull(endpoint.certificateSha256)
        // Every signer must hash to the expected value, and an empty signer list also fails.
        // Digests are lowercase hex, so certificateSha256 must be given in lowercase to match.
        if (signers.isNullOrEmpty() || signers.any { signature ->
                java.security.MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) } != expected
            }) throw IllegalArgumentException("native-engine-certificate")
        // Hashes the whole installed base APK in 64 KiB chunks and compares it with the pinned
        // artifact hash.
        val installed = java.security.MessageDigest.getInstance("SHA-256").also { digest ->
            val path = java.io.File(info.applicationInfo.sourceDir)
            java.io.FileInputStream(path).use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
        }.digest().joinToString("") { "%02x".format(it) }
        if (installed != endpoint.artifactSha256) throw IllegalArgumentException("native-engine-installed-artifact")
        return component
    }

    /**
     * Binds, does the handshake and returns a Bound whose release waits for the worker to die
     * (worker case only) and then unbinds. On any failure the service is unbound and the error is
     * thrown again.
     */
    private suspend fun connect(endpoint: NativeEngineEndpoint, resources: List<NativeEngineResource>): Bound {
        val component = component(endpoint)
        // disconnect can be reached from cancellation, from the catch block and from
        // Bound.release. This flag makes sure unbindService runs at most once.
        val disposed = java.util.concurrent.atomic.AtomicBoolean()
        val bound = Ref.ObjectRef<ServiceConnection>()

        fun disconnect() {
            if (disposed.compareAndSet(false, true)) bound.element?.let { runCatching { context.unbindService(it) } }
        }

        return try {
            // If no binder arrives within 10 seconds, cancellation runs invokeOnCancellation,
            // which unbinds.
            val binder = withTimeout(10_000) {
                suspendCancellableCoroutine<IBinder> { connection ->
                    val value = object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                            // The isActive guards stop a callback that arrives after a timeout or
                            // an earlier failure from resuming or cancelling twice.
                            if (connection.isActive) connection.resume(binder)
                        }

                        override fun onNullBinding(name: ComponentName) {
                            if (connection.isActive) connection.cancel(IllegalStateException("native-engine-null-binding"))
                        }

                        override fun onBindingDied(name: ComponentName) {
                            if (connection.isActive) connection.cancel(IllegalStateException("native-engine-binding-died"))
                        }

                        // A lost connection is not handled here. Binder death is watched through
                        // linkToDeath instead.
                        override fun onServiceDisconnected(name: ComponentName) = Unit
                    }
                    // The connection is stored before bindService, so the cancellation handler can
                    // unbind it even when the bind fails at once.
                    bound.element = value
                    connection.invokeOnCancellation { disconnect() }
                    if (!context.bindService(Intent().setComponent(component), value, Context.BIND_AUTO_CREATE)) connection.cancel(IllegalStateException("native-engine-bind"))
                }
            }
            // Released when the worker process dies. Bound.release waits up to 3 seconds for this
            // so the worker can exit before the unbind.
            val hostClosed = CountDownLatch(1)
            if (endpoint.hostWorker) binder.linkToDeath({ hostClosed.countDown() }, 0)
            // Resources must be existing files that are not marked writable. Otherwise the call
            // throws before anything is sent.
            val descriptors = resources.map { resource ->
                if (resource.writable || !resource.file.isFile) throw IllegalArgumentException("native-engine-resource-readonly")
                ParcelFileDescriptor.open(resource.file, ParcelFileDescriptor.MODE_READ_ONLY)
            }
            try {
                // Request layout: for a worker, the library path and its hex SHA-256, then the
                // count, then an id and descriptor for each resource. Reply layout: token, socket
                // descriptor, count, then id and path pairs.
                binder.transact(1, {
                    if (endpoint.hostWorker) {
                        val library = requireNotNull(endpoint.library)
                        writeString(library.absolutePath)
                        // The digest is taken when the request is written, so it covers the
                        // library's bytes at this moment, not when component ran.
                        val digest = java.security.MessageDigest.getInstance("SHA-256").also { digest ->
                            java.io.FileInputStream(library).use { input ->
                                val buffer = ByteArray(65_536)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    digest.update(buffer, 0, read)
                                }
                            }
                        }.digest().joinToString("") { "%02x".format(it) }
                        writeString(digest)
                    }
                    writeInt(resources.size)
                    resources.indices.forEach {
                        writeString(resources[it].id)
                        descriptors[it].writeToParcel(this, 0)
                    }
                }) {
                    val token = requireNotNull(readString())
                    val socket = ParcelFileDescriptor.CREATOR.createFromParcel(this)
                    val count = readInt()
                    // A reply that lists a different number of resources than were sent fails the
                    // connection.
                    require(count == resources.size)
                    // If an id appears twice, the later path replaces the earlier one.
                    val paths = buildMap {
                        repeat(count) { put(requireNotNull(readString()), requireNotNull(readString())) }
                    }
                    Bound(binder, token, socket, paths) {
                        if (endpoint.hostWorker) hostClosed.await(3, TimeUnit.SECONDS)
                        disconnect()
                    }
                }
            } finally {
                // The local descriptors are closed whether or not the call succeeds. The service
                // received its own copies during the transaction.
                descriptors.forEach(ParcelFileDescriptor::close)
            }
        } catch (error: Throwable) {
            disconnect()
            throw error
        }
    }

    private fun channel(bound: Bound): NativeEngineChannel {
        // Each stream gets its own duplicate descriptor, so closing one stream leaves the other
        // and the original socket open. Bound.close closes the socket itself.
        val input = ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(bound.socket.fileDescriptor))
        val output = ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.dup(bound.socket.fileDescriptor))
        val channel = NativeEngineChannel(input, output) { bound.close() }
        // If the engine process dies, the channel is disposed without waiting for a read or write
        // to fail.
        bound.binder.linkToDeath({ channel.dispose() }, 0)
        return channel
    }

    /**
     * Returns true only if binding, the handshake and channel.verify all succeed. Any Exception
     * gives false, and the channel is shut down in every case.
     */
    suspend fun verify(engine: NativeEngineDescriptor) = withContext(Dispatchers.IO) {
        var channel: NativeEngineChannel? = null
        try {
            val endpoint = endpoint(engine)
            channel = channel(connect(endpoint, emptyList()))
            channel.verify(endpoint)
            true
        } catch (error: Exception) {
            false
        } finally {
            channel?.shutdown()
        }
    }

    override suspend fun open(engine: NativeEngineDescriptor, game: GameDescriptor, binding: CoreBinding): CoreSession = withContext(Dispatchers.IO) {
        val endpoint = endpoint(engine)
        val context = resources(engine, game, binding)
        val bound = connect(endpoint, context.resources)
        val channel = channel(bound)
        // A single-thread scope runs surface updates one at a time, in the order the callbacks
        // arrive.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
        // This random id is the key under which the view is registered in AndroidRuntimeViews, and
        // the session receives it.
        val surfaceId = "native-android:${java.util.UUID.randomUUID()}"
        // Set while the session is attached elsewhere. Surface callbacks are ignored then, because
        // the attach callback chooses the surface.
        val composed = java.util.concurrent.atomic.AtomicBoolean()
        val reader = HandlerThread("native-engine-surface").also(HandlerThread::start)
        // The offscreen target is 320x240 RGBA with 3 buffers. Its listener takes and closes the
        // latest frame so the buffers are freed.
        val display = ImageReader.newInstance(320, 240, android.graphics.PixelFormat.RGBA_8888, 3).also {
            it.setOnImageAvailableListener({ reader -> runCatching { reader.acquireLatestImage()?.close() } }, Handler(reader.looper))
        }
        fun attachSurface(surface: Surface?, width: Int, height: Int) {
            if (composed.get()) return
            scope.launch {
                runCatching {
                    // A null surface means the reader at 320x240. A real size is clamped to
                    // 1..8192, so a width of 10000 becomes 8192 and 0 becomes 1.
                    bound.surface(surface ?: display.surface, if (surface == null) 320 else width.coerceIn(1, 8192), if (surface == null) 240 else height.coerceIn(1, 8192))
                    channel.call(13)
                }
            }
        }
        try {
            // The engine is verified and given its storage directory before any rendering setup or
            // session.open.
            channel.verify(endpoint)
            channel.storage(context.dataDirectory)
            // The default renderer is the "renderer" option default, else the first render API the
            // engine lists, else "cpu".
            val renderer = engine.options.firstOrNull { it.id == "renderer" }?.defaultValue ?: engine.renderApis.firstOrNull() ?: "cpu"
            // A view is created only if the chosen renderer is not "cpu" and the engine lists some
            // non-cpu API. A renderer option of "cpu" always gives no view.
            val hardware = context.options.optString("renderer", renderer) != "cpu" && engine.renderApis.any { it != "cpu" }
            // SurfaceView is created and gets its callbacks on the main thread.
            val view = if (hardware) withContext(Dispatchers.Main.immediate) {
                SurfaceView(this@AndroidNativeEngineConnector.context).also { surface ->
                    surface.holder.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) = attachSurface(holder.surface, surface.width, surface.height)
                        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = attachSurface(holder.surface, width, height)
                        // Once the view surface is destroyed, rendering moves back to the
                        // offscreen reader.
                        override fun surfaceDestroyed(holder: SurfaceHolder) = attachSurface(null, 1, 1)
                    })
                    AndroidRuntimeViews.put(surfaceId, surface)
                }
            } else null
            // The release block cancels pending surface work, unregisters the view, closes the
            // reader and stops its handler thread.
            val session = NativeEngineCoreSession(engine, binding, channel, surfaceId.takeIf { view != null }, {
                scope.cancel()
                AndroidRuntimeViews.remove(surfaceId)
                display.close()
                reader.quitSafely()
            }, context.options) { attached ->
                composed.set(attached)
                if (view != null) {
                    // While composed elsewhere, the engine renders into the offscreen reader.
                    val surface = view.holder.surface.takeIf { !attached && it.isValid }
                    // A valid view surface uses the view's size with each side at least 1.
                    // Otherwise the reader's 320x240 is used.
                    bound.surface(surface ?: display.surface, view.width.takeIf { surface != null }?.coerceAtLeast(1) ?: 320, view.height.takeIf { surface != null }?.coerceAtLeast(1) ?: 240)
                    channel.call(13)
                }
                channel.call(14) { writeInt(if (attached) 1 else 0) }
            }
            // Works on a copy made from the JSON text, so the added private keys do not change
            // context.options.
            val options = JSONObject(context.options.toString()).put("__nelkanoData", context.dataDirectory.absolutePath)
            // Takes the lowercased extension of the content path, so "Game.SFC" gives "sfc".
            val extension = File(game.content.value).extension.lowercase()
            options.put("__nelkanoExtension", extension)
            // A hardware session starts on the reader until the view's surfaceCreated callback
            // supplies a real surface.
            view?.let { bound.surface(display.surface, 320, 240) }
            // Resources are rewritten to the engine-side paths from the handshake. A resource id
            // missing from the reply fails the open.
            val resources = context.resources.map { resource ->
                resource.copy(file = File(requireNotNull(bound.paths[resource.id])), writable = false)
            }
            session.open(resources, options)
            session
        } catch (error: Throwable) {
            scope.cancel()
            AndroidRuntimeViews.remove(surfaceId)
            display.close()
            reader.quitSafely()
            channel.dispose()
            throw error
        }
    }

    /**
     * Holds the handshake results. Every later transaction carries the token to identify this
     * session.
     */
    private class Bound(
        val binder: IBinder,
        val token: String,
        val socket: ParcelFileDescriptor,
        val paths: Map<String, String>,
        val release: () -> Unit
    ) {
        /**
         * Transaction 2 sends the token, a presence flag, the surface if there is one, then the
         * width and height. The reply body is not read.
         */
        fun surface(surface: Surface?, width: Int, height: Int) = binder.transact(2, {
            writeString(token)
            writeInt(if (surface == null) 0 else 1)
            surface?.writeToParcel(this, 0)
            writeInt(width)
            writeInt(height)
        }) {}

        /**
         * Each step is wrapped so release always runs, even when the engine has already died.
         */
        fun close() {
            runCatching { binder.transact(3, { writeString(token) }) {} }
            runCatching { socket.close() }
            release()
        }
    }

    companion object {
        private const val DESCRIPTOR = "org.nelkano.engine.v1"

        /**
         * Writes the interface token, runs the caller's writer, then has readException rethrow any
         * error the service reported. A false return from transact becomes an
         * IllegalStateException. Both parcels are recycled afterwards, so read must copy out
         * whatever it needs.
         */
        private fun <T> IBinder.transact(code: Int, write: Parcel.() -> Unit, read: Parcel.() -> T): T {
            val request = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                request.writeInterfaceToken(DESCRIPTOR)
                request.write()
                check(transact(code, request, reply, 0)) { "native-engine-binder-protocol" }
                reply.readException()
                return reply.read()
            } finally {
                request.recycle()
                reply.recycle()
            }
        }
    }
}
