/*
 * Chooses and starts a native emulation backend for a system id. adapter filters ids by Android
 * availability and a fixed list. Adapter.open resolves the content path, save directory and
 * battery data, then starts a ThreadedCoreSession with a backend factory. RPG Maker projects are
 * split by detected version: MV and MZ open a web session, while XP runs on the shared RGSS
 * thread. Switch, 3DS and, when supported, NDS first create a surface host and close it if the
 * session fails to open.
 */
package com.pelririo.nelkano.adapters.cores

import android.content.Context
import android.os.Build
import android.os.Debug
import android.util.Log
import com.pelririo.nelkano.domain.BatteryStorage
import com.pelririo.nelkano.domain.CoreAdapter
import com.pelririo.nelkano.domain.CoreDescriptor
import com.pelririo.nelkano.domain.CoreFactory
import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.ResourceRef
import com.pelririo.nelkano.domain.SystemAvailability
import core.rpgmaker.RpgMakerDetector
import core.rpgmaker.RpgMakerVersion
import core.rpgmaker.backends.mvmz.MvMzMetadataReader
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Created on first use; every RPG Maker XP session runs its backend on this one named thread.
 */
internal val rgssDispatcher: ExecutorCoroutineDispatcher by lazy {
    Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "Nelkano-RGSS") }.asCoroutineDispatcher()
}

class NativeCoreFactory(
    private val path: suspend (ResourceRef) -> String,
    private val directory: suspend (GameId) -> String,
    private val battery: BatteryStorage,
    private val keysDirectory: () -> String,
    private val context: Context? = null,
    private val rtpResources: () -> RgssRtpResources = { RgssRtpResources(emptyList()) }
) : CoreFactory {

    // Returns null for ids Android does not allow or that are not listed; for example, an allowed
    // "3ds" yields Adapter("3ds").
    override fun adapter(systemId: String): CoreAdapter? =
        systemId.takeIf(SystemAvailability.ANDROID::allows)
            ?.takeIf { it in setOf("gba", "md", "nds", "3ds", "ps1", "switch", "snes", "rpgmaker", "psp", "gamecube") }
            ?.let(::Adapter)

    private inner class Adapter(private val system: String) : CoreAdapter {
        override val descriptor = CoreDescriptor(system, system, emptySet())
        // 3ds, switch, rpgmaker, psp and gamecube report no fresh-game support.
        override val supportsFreshGame: Boolean = system in setOf("gba", "md", "nds", "ps1", "snes")

        // Cancellation is rethrown untouched; other failures are rethrown too, and logged only for
        // rpgmaker.
        override suspend fun open(game: GameDescriptor): CoreSession = try {
            openValidated(game)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (system == "rpgmaker") {
                Log.e("NelkanoRpgMaker", "Startup failed for game ${game.id.value}", error)
            }
            throw error
        }

        private suspend fun openValidated(game: GameDescriptor): CoreSession {
            // Checked before any path is resolved, so non-ARM64 devices fail before any file work.
            if (system in setOf("3ds", "switch") && "arm64-v8a" !in Build.SUPPORTED_ABIS) {
                throw IllegalArgumentException("Este core necesita un dispositivo Android ARM64.")
            }
            val rom = path(game.content)
            val bat = File(directory(game.id))
            // Read for every system, though the Switch, 3DS, RPG Maker, PSP and GameCube paths
            // below do not pass it on.
            val save = battery.readBattery(game.id)
            if (system == "rpgmaker") {
                val root = java.io.File(rom)
                // The content path is treated as the project directory; an unrecognized project
                // throws.
                val project = RpgMakerDetector().detect(root.toPath()).orElseThrow { IllegalArgumentException("Proyecto RPG Maker no reconocido") }
                if (project == RpgMakerVersion.MV || project == RpgMakerVersion.MZ) {
                    val metadata = MvMzMetadataReader().read(root.toPath())
                    val host = context ?: throw IllegalStateException("Falta host Android MV/MZ")
                    // The web session is sized from the project's window metadata and needs a
                    // Context.
                    return WebCoreSession.open(host, root, metadata.windowWidth(), metadata.windowHeight())
                }
                if (project != RpgMakerVersion.XP) throw IllegalArgumentException("El core actual solo permite RPG Maker XP, MV y MZ")
                return ThreadedCoreSession.open(system, dispatcher = rgssDispatcher) {
                    // RTP roots are bound around the backend, and no battery writer is passed, so
                    // nothing is written back through BatteryStorage.
                    rtpResources().bind { roots -> RgssBackend(root, bat, game.runtimeProject, roots) }
                }
            }
            val host = context
            // Without a Context or surface support, NDS falls through to the generic NdsBackend
            // below, which has no surface.
            if (system == "nds" && host != null && NdsSurfaceHost.supported(host)) {
                val surface = NdsSurfaceHost.create(host)
                try {
                    return ThreadedCoreSession.open(
                        system,
                        { data -> battery.writeBattery(game.id, data) },
                    ) { NdsBackend(rom, bat, save, surface) }.also(surface::inputs)
                } catch (error: Throwable) {
                    // Closing the host here keeps it from outliving a session that never started.
                    surface.close()
                    throw error
                }
            }
            if (system == "switch") {
                val presentation = context ?: throw IllegalStateException("Falta presentación Android Switch")
                val surface = SwitchSurfaceHost.create(presentation)
                try {
                    // Switch gets no battery writer or save data, and its session is not passed to
                    // the host for input.
                    return ThreadedCoreSession.open(system) {
                        SwitchBackend(rom, keysDirectory(), bat, surface)
                    }
                } catch (error: Throwable) {
                    surface.close()
                    throw error
                }
            }
            if (system == "3ds") {
                val presentation = context ?: throw IllegalStateException("Falta presentación Android 3DS")
                val surface = N3dsSurfaceHost.create(presentation)
                try {
                    return ThreadedCoreSession.open(system) {
                        // 3DS keys come from a "3ds" subdirectory of the keys directory; the
                        // session is passed to the host so view touches reach it.
                        N3dsBackend(rom, bat, surface, File(keysDirectory(), "3ds"))
                    }.also(surface::inputs)
                } catch (error: Throwable) {
                    surface.close()
                    throw error
                }
            }
            // Only this generic path and the surface-backed NDS path write battery data back.
            return ThreadedCoreSession.open(
                system,
                { data -> battery.writeBattery(game.id, data) },
            ) {
                // The else branch can only be "snes", the one listed id not handled earlier; gba
                // also receives a BIOS path and a thread CPU-time source.
                when (system) {
                    "gba" -> GbaBackend(rom, bat, save, File(keysDirectory(), "gba_bios.bin"), Debug::threadCpuTimeNanos)
                    "md" -> MegaDriveBackend(rom, bat, save)
                    "nds" -> NdsBackend(rom, bat, save)
                    "ps1" -> Ps1Backend(rom, save)
                    "psp", "gamecube" -> PortableCoreBackend(system == "psp", rom, bat)
                    else -> SnesBackend(rom, save)
                }
            }
        }
    }
}
