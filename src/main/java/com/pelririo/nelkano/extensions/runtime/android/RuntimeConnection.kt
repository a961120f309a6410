/*
 * Runs one module in its own bound service process and carries requests to it as binder
 * transactions. bind() must run first; start() then waits for the binder that ready delivers,
 * streams the module's JavaScript sources through a pipe and activates it. Later requests go
 * through call(). Each transaction puts a fresh RuntimeCallBudget in activeBudget, so only one
 * request can be in flight at a time, and host calls that the module makes during it are charged
 * to that budget. close() marks shutdown as intentional so the disconnect it causes is not
 * reported through onDeath.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import com.pelririo.nelkano.extensions.RuntimeCallBudget
import com.pelririo.nelkano.extensions.RuntimeUnavailable
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

internal class RuntimeConnection(
    private val context: Context,
    moduleId: String,
    private val onDeath: () -> Unit,
) {
    /**
     * The module id is cut to 48 characters with hyphens made underscores, then a random UUID
     * without hyphens is appended; the name is used as the Intent data and as the isolated
     * instance name, so each connection gets its own service binding.
     */
    private val instanceName = "${moduleId.take(48).replace('-', '_')}.${UUID.randomUUID().toString().replace("-", "")}"
    private var bound = false
    private var remote: IBinder? = null

    /**
     * Written by close() and read in lost() on binder or main threads, hence volatile.
     */
    @Volatile
    private var intentional = false
    internal val ready = CompletableDeferred<IBinder>()
    /**
     * The death recipient and three connection callbacks can all call lost(), so this flag lets
     * onDeath fire at most once.
     */
    private val deathReported = AtomicBoolean(false)
    internal val activeBudget = AtomicReference<RuntimeCallBudget?>()
    private val deathRecipient = IBinder.DeathRecipient { lost() }
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // Ignores connections that arrive after close() or after ready has already succeeded
            // or failed, so a rebind never links the death recipient twice.
            if (intentional || ready.isCompleted) return
            try {
                // linkToDeath throws RemoteException when the binder is already dead, which is
                // treated the same as a lost process.
                binder.linkToDeath(deathRecipient, 0)
                remote = binder
                ready.complete(binder)
            } catch (_: RemoteException) {
                lost()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) = lost()
        override fun onBindingDied(name: ComponentName) = lost()
        override fun onNullBinding(name: ComponentName) = lost()
    }

    private fun lost() {
        // After close() nothing is reported; otherwise the first call fails every waiter on ready
        // and then notifies the owner.
        if (!intentional && deathReported.compareAndSet(false, true)) {
            ready.completeExceptionally(RuntimeUnavailable("El proceso del módulo terminó"))
            onDeath()
        }
    }

    suspend fun bind() {
        withContext(Dispatchers.Main) {
            // Runs on the main thread, where bound and remote are also changed, so a second bind()
            // does nothing.
            if (bound) return@withContext
            val intent = Intent(context, RuntimeService::class.java)
                .setData(Uri.fromParts("nelkano-runtime", instanceName, null))
            // From Android Q an isolated service is bound with instanceName; older versions use a
            // plain bindService with the same flags.
            bound = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.bindIsolatedService(
                    intent,
                    Context.BIND_AUTO_CREATE or Context.BIND_WAIVE_PRIORITY,
                    instanceName,
                    context.mainExecutor,
                    connection,
                )
            } else {
                context.bindService(
                    intent,
                    connection,
                    Context.BIND_AUTO_CREATE or Context.BIND_WAIVE_PRIORITY,
                )
            }
            if (!bound) throw RuntimeUnavailable("El proceso del módulo no pudo enlazarse")
        }
    }

    suspend fun start(
        pkg: VerifiedPackage,
        host: Binder,
        trace: ModuleStartupTrace? = null,
        background: Boolean = false,
    ): String {
        bind()
        val binder = try {
            // Waits at most 15 seconds for the binder; the timeout is rethrown as
            // RuntimeUnavailable with the timeout as its cause.
            if (trace == null) withTimeout(15_000) { ready.await() }
            else trace.measure(pkg.id, "process-ready") { withTimeout(15_000) { ready.await() } }
        } catch (failure: TimeoutCancellationException) {
            throw RuntimeUnavailable("El proceso del módulo no pudo arrancar", failure)
        }
        val payload = withContext(Dispatchers.Default) {
            val sources = JSONObject().apply {
                // Only entries whose key ends in ".js" are sent, each decoded as UTF-8 text.
                pkg.files.filterKeys { it.endsWith(".js") }.forEach {
                    put(it.key, String(it.value, Charsets.UTF_8))
                }
            }
            JSONObject()
                .put("background", background)
                .put("entry", pkg.manifest.getString("entry"))
                .put("sources", sources)
                .put("privateReports", PrivateReportAccess.allowed(pkg))
                .toString()
                .toByteArray(Charsets.UTF_8)
        }
        // The payload goes through a pipe rather than in the parcel; a separate IO coroutine
        // writes it because a full pipe blocks until the remote reads.
        val pipe = ParcelFileDescriptor.createPipe()
        val writer = CoroutineScope(Dispatchers.IO).launch {
            ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { output -> output.write(payload) }
        }
        // Host calls from the module are charged against the budget of the request in flight.
        val monitoredHost = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Only code 1 is metered; any other code is forwarded to host unchanged.
                if (code != 1) return host.transact(code, data, reply, flags)
                // The interface token and the first string are read to get the coordinate, then
                // the position is restored so host.transact sees the parcel from its start.
                val position = data.dataPosition()
                val coordinate = try {
                    data.enforceInterface("nelkano.host.1")
                    data.readString().orEmpty()
                } finally {
                    data.setDataPosition(position)
                }
                // A host call with no request in flight is forwarded without a budget.
                val budget = activeBudget.get() ?: return host.transact(code, data, reply, flags)
                return budget.hostCall(coordinate) { host.transact(code, data, reply, flags) }
            }
        }
        val activation: (Parcel) -> Unit = { data ->
            data.writeStrongBinder(monitoredHost)
            data.writeParcelable(pipe[0], 0)
        }
        return try {
            if (trace == null) transact(binder, 1, activation)
            else trace.measure(pkg.id, "javascript-activate") { transact(binder, 1, activation) }
        } finally {
            // Closes this side's read end once activation returns or fails, and cancels the writer
            // in case the remote never drained the pipe.
            pipe[0].close()
            writer.cancel()
        }
    }

    suspend fun call(method: String, argument: String): String {
        // Has no timeout of its own; it fails at once if ready completed exceptionally or was
        // cancelled by close().
        val binder = ready.await()
        return transact(binder, 2) {
            it.writeString(method)
            it.writeString(argument)
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun transact(
        binder: IBinder,
        code: Int,
        writeData: (Parcel) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        val budget = RuntimeCallBudget()
        // A second concurrent transaction fails with IllegalStateException instead of sharing the
        // budget.
        check(activeBudget.compareAndSet(null, budget)) { "runtime-request-busy" }
        // The blocking transact runs as a CompletableFuture so that budget.await can decide when
        // to stop waiting on it.
        val result = CompletableFuture.supplyAsync {
            val data = Parcel.obtain()
            val response = Parcel.obtain()
            try {
                data.writeInterfaceToken("nelkano.runtime.1")
                writeData(data)
                if (!binder.transact(code, data, response, 0)) {
                    throw RuntimeUnavailable("El proceso del módulo cerró la conexión")
                }
                // readException rethrows an exception written by the remote; a null reply string
                // is not allowed.
                response.readException()
                response.readString()!!
            } finally {
                data.recycle()
                response.recycle()
            }
        }
        try {
            budget.await(result)
        } catch (failure: Exception) {
            result.cancel(true)
            // Unwraps the future's wrapper exception: RuntimeUnavailable passes through,
            // RemoteException or a TimeoutException becomes "not responding", and anything else
            // becomes IllegalStateException.
            val cause = failure.cause ?: failure
            when {
                cause is RuntimeUnavailable -> throw cause
                cause is RemoteException || failure is TimeoutException ->
                    throw RuntimeUnavailable("El proceso del módulo no responde", failure)
                else -> throw IllegalStateException("runtime-timeout-or-failed", failure)
            }
        } finally {
            // Clears the slot only if it still holds this call's budget.
            activeBudget.compareAndSet(budget, null)
        }
    }

    suspend fun close() {
        // Set before unbinding so the disconnect callbacks are not reported as a crash; the
        // in-flight budget is then cancelled and ready waiters are failed.
        intentional = true
        activeBudget.get()?.cancel()
        ready.cancel()
        // NonCancellable makes the unlink and unbind finish even when the caller is cancelled.
        withContext(NonCancellable + Dispatchers.Main) {
            remote?.let { runCatching { it.unlinkToDeath(deathRecipient, 0) } }
            remote = null
            if (bound) {
                context.unbindService(connection)
                bound = false
            }
        }
    }
}
