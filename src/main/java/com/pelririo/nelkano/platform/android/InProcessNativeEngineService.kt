/*
 * Runs a native engine inside the app's own process through a bound service that answers raw
 * Parcel transactions from the same uid. Code 1 checks that a .so under files/native-engines has
 * the expected SHA-256, loads it, and starts the engine over a socket pair with its own scratch
 * directory. It replies with a session id, the caller's socket end and a procfs path for each
 * passed descriptor. Code 2 gives a session a Surface and a size, and code 3 stops a session.
 * Every access to the sessions map happens under its lock, and stopping a session ends by killing
 * the process.
 */
package com.pelririo.nelkano.platform.android

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Process
import android.view.Surface
import java.io.File
import java.security.MessageDigest
import java.util.UUID

class InProcessNativeEngineService : Service() {
    /**
     * The key is the random UUID string returned to the caller. The check in code 1 keeps the map
     * at most one entry.
     */
    private val sessions = mutableMapOf<String, Session>()

    private val binder = object : android.os.Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // The interface query is answered before the descriptor and uid checks, so binder's
            // standard interface lookup still works.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply?.writeString(DESCRIPTOR)
                return true
            }
            data.enforceInterface(DESCRIPTOR)
            return try {
                // Calls from any other uid fail here; the outer catch writes the error to the
                // reply.
                if (Binder.getCallingUid() != Process.myUid()) error("native-engine-caller")
                val response = requireNotNull(reply)
                synchronized(sessions) {
                    when (code) {
                        1 -> {
                            check(sessions.isEmpty()) { "native-engine-busy" }
                            // canonicalFile resolves `..` segments and symlinks before the prefix
                            // check below, so the checked path is the real location.
                            val library = File(requireNotNull(data.readString())).canonicalFile
                            val expected = requireNotNull(data.readString())
                            val allowed = File(filesDir, "native-engines").canonicalFile
                            // The hash is lowercase hex, so `expected` must be exactly 64
                            // lowercase hex characters to match.
                            require(library.isFile && library.toPath().startsWith(allowed.toPath()) &&
                                library.extension == "so" && hash(library) == expected) { "native-engine-library-integrity" }
                            val count = data.readInt()
                            require(count in 0..256)
                            val names = mutableListOf<String>()
                            val files = mutableListOf<ParcelFileDescriptor>()
                            var pair: Array<ParcelFileDescriptor>? = null
                            var scratch: File? = null
                            var handle = 0L
                            try {
                                repeat(count) {
                                    val name = requireNotNull(data.readString())
                                    // Each name must be 1 to 128 characters and unique in the
                                    // request, because names are echoed back in the reply paired
                                    // with paths.
                                    require(name.length in 1..128 && name !in names)
                                    names += name
                                    files += ParcelFileDescriptor.CREATOR.createFromParcel(data)
                                }
                                val id = UUID.randomUUID().toString()
                                val directory = File(cacheDir, "engine-sessions/$id").also { scratch = it }
                                check(directory.mkdirs())
                                try { System.load(library.absolutePath) } catch (e: UnsatisfiedLinkError) {
                                    throw IllegalStateException("native-engine-android-load: ${e.message}", e)
                                }
                                // The fd of pair[1] is detached and passed to the native engine.
                                // pair[0] is written into the reply and its local copy is then
                                // closed.
                                pair = ParcelFileDescriptor.createSocketPair()
                                handle = nativeStart(pair[1].detachFd(), library.absolutePath, directory.absolutePath)
                                check(handle != 0L) { "native-engine-start" }
                                sessions[id] = Session(handle, directory, files)
                                response.writeNoException()
                                response.writeString(id)
                                pair[0].writeToParcel(response, 0); pair[0].close()
                                response.writeInt(count)
                                // The received descriptors stay open here; the engine opens them through procfs.
                                names.forEachIndexed { i, name -> response.writeString(name); response.writeString("/proc/self/fd/${files[i].fd}") }
                            } catch (e: Throwable) {
                                if (handle != 0L) nativeStop(handle)
                                files.forEach { runCatching { it.close() } }
                                pair?.forEach { runCatching { it.close() } }
                                scratch?.deleteRecursively()
                                throw e
                            }
                        }
                        2 -> {
                            val session = checkNotNull(sessions[requireNotNull(data.readString())]) { "native-session" }
                            // A nonzero int marks that a Surface follows; otherwise null is
                            // passed. The Java Surface is released after the native call whether
                            // that call succeeds or throws.
                            val surface = if (data.readInt() != 0) android.view.Surface.CREATOR.createFromParcel(data) else null
                            val width = data.readInt(); val height = data.readInt(); require(width in 1..8192 && height in 1..8192)
                            try { nativeSurface(session.handle, surface, width, height) } finally { surface?.release() }
                            response.writeNoException()
                        }
                        3 -> {
                            // An unknown id is ignored, and the reply still reports no exception.
                            sessions.remove(requireNotNull(data.readString()))?.let(::stop); response.writeNoException()
                        }
                        else -> return super.onTransact(code, data, reply, flags)
                    }
                    true
                }
            } catch (e: Exception) {
                reply?.writeException(e)
                true
            }
        }
    }

    override fun onBind(intent: Intent): Binder = binder
    override fun onDestroy() {
        // Each stop schedules the process to be killed, so destroying the service ends the process
        // whenever a session was open.
        synchronized(sessions) { sessions.values.forEach(::stop); sessions.clear() }
        super.onDestroy()
    }

    /**
     * A worker thread calls nativeStop, then in its finally block closes descriptors, deletes
     * scratch and kills the process, even if nativeStop throws. The main-looper post kills the
     * process after 3000 ms in case nativeStop never returns.
     */
    private fun stop(session: Session) {
        Thread({
            try { nativeStop(session.handle) } finally {
                session.files.forEach { runCatching { it.close() } }
                session.scratch.deleteRecursively()
                Process.killProcess(Process.myPid())
            }
        }, "native-engine-stop").start()
        Handler(mainLooper).postDelayed({ Process.killProcess(Process.myPid()) }, 3_000)
    }

    private data class Session(val handle: Long, val scratch: File, val files: List<ParcelFileDescriptor>)

    companion object {
        /**
         * Callers must write this same interface token, or enforceInterface rejects the
         * transaction.
         */
        private const val DESCRIPTOR = "org.nelkano.engine.v1"
        @JvmStatic private external fun nativeStart(socket: Int, library: String, scratch: String): Long
        @JvmStatic private external fun nativeStop(handle: Long)
        @JvmStatic private external fun nativeSurface(handle: Long, surface: android.view.Surface?, width: Int, height: Int)
        /**
         * The service's JNI library is loaded when the companion object initialises, before any
         * external method can be called.
         */
        init { System.loadLibrary("nelkano-engine-service") }
        /**
         * The file is read in 64 KiB chunks into a SHA-256 digest, and each resulting byte is
         * formatted as two lowercase hex digits.
         */
        private fun hash(file: File) = MessageDigest.getInstance("SHA-256").also { digest ->
            file.inputStream().use { input -> val buffer = ByteArray(65_536)
                while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        }.digest().joinToString("") { "%02x".format(it) }
    }
}
