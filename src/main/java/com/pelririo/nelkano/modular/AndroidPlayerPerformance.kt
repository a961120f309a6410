/*
 * Gathers Android performance readings for the player: process CPU share, memory, battery
 * temperature, GPU load and per-core usage, and forwards surface frame and core hooks. device() is
 * meant to be polled repeatedly; each call measures against the CPU and wall-clock marks the
 * previous call left, so the first call gives no CPU figure. Per-core usage is a cold flow that
 * samples once a second on the IO dispatcher.
 */
package com.pelririo.nelkano.modular

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Debug
import android.os.Process
import android.os.SystemClock
import com.pelririo.nelkano.adapters.cores.AndroidRuntimeViews
import com.pelririo.nelkano.domain.CorePerformance
import com.pelririo.nelkano.domain.SurfaceReference
import com.pelririo.nelkano.ui.screens.player.PlayerDevicePerformance
import com.pelririo.nelkano.ui.screens.player.PlayerPerformanceSource
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

class AndroidPlayerPerformance(context: Context) : PlayerPerformanceSource {
    private val app = context.applicationContext
    /**
     * Kept at 1 or more so the CPU percentage divisor is never zero.
     */
    private val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
    private val gpu = AndroidGpuLoad()
    private var previousWall = 0L
    private var previousCpu = 0L
    /**
     * MIN_VALUE means memory and battery have not been read yet, which forces a read on the first
     * call.
     */
    private var lastSensors = Long.MIN_VALUE
    private var memoryMb: Long? = null
    private var batteryTemperatureTenths: Int? = null
    override suspend fun device(): PlayerDevicePerformance = withContext(Dispatchers.IO) {
        val now = SystemClock.elapsedRealtime(); val cpuTime = Process.getElapsedCpuTime()
        // Process CPU time is divided by wall time times core count: with 4 cores, 2000 ms of CPU
        // over 1000 ms gives 2000*100/(1000*4) = 50. The result is null on the first call, or when
        // the gap is 0 or over 5 s.
        val cpu = if (previousWall == 0L || now - previousWall !in 1..5_000) null else ((cpuTime - previousCpu) * 100.0 / ((now - previousWall) * cores)).roundToInt().coerceIn(0, 100)
        previousWall = now; previousCpu = cpuTime
        // Memory and battery readings are refreshed at most every 5 seconds.
        if (lastSensors == Long.MIN_VALUE || now - lastSensors >= 5_000) {
            lastSensors = now
            // PSS is in kilobytes; dividing by 1024 gives megabytes, and a zero reading becomes
            // null.
            memoryMb = runCatching { Debug.getPss().takeIf { it > 0 }?.let { it / 1024 } }.getOrNull()
            // A null receiver returns the last sticky battery intent. Its temperature is in tenths
            // of a degree, and the Int.MIN_VALUE fallback for a missing extra lies outside the
            // kept range.
            batteryTemperatureTenths = runCatching { app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)?.takeIf { it in -500..950 } }.getOrNull()
        }
        PlayerDevicePerformance(cpu, memoryMb, batteryTemperatureTenths, gpu.sample(now))
    }

    override fun observeCpuCoreUsage(): Flow<Map<Int, Int>> = flow {
        val usage = AndroidCpuCoreUsage(cores)
        // Cores without a reading this second are left out.
        while (true) { emit(usage.sample().mapNotNull { (core, value) -> value?.let { core to it } }.toMap()); delay(1_000) }
    }.flowOn(Dispatchers.IO)

    /**
     * If no presentation observer is returned, a no-op stopper is handed back.
     */
    override fun observeSurface(surface: SurfaceReference, onFrame: () -> Unit): () -> Unit =
        AndroidRuntimeViews.observePresentation(surface.id, onFrame) ?: {}
    override fun observeCorePerformance(surface: SurfaceReference, onSample: (CorePerformance?) -> Unit): (() -> Unit)? =
        AndroidRuntimeViews.observeCorePerformance(surface.id, onSample)
}
