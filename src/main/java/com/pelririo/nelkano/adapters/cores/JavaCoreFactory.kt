/*
 * Maps six system ids to adapters whose open() reads the ROM bytes and any stored battery RAM for
 * the game. It then starts a threaded session whose backend is chosen by system id. Battery writes
 * from the session are stored under the same game id. Every adapter reports save states,
 * persistent saves and reset, and allows a fresh game.
 */
package com.pelririo.nelkano.adapters.cores

import com.pelririo.nelkano.domain.BatteryStorage
import com.pelririo.nelkano.domain.CoreAdapter
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.CoreDescriptor
import com.pelririo.nelkano.domain.CoreFactory
import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.ResourceRef

/** Portable cores running inside the shared runtime host. */
internal class JavaCoreFactory(private val read: suspend (ResourceRef) -> ByteArray, private val battery: BatteryStorage) : CoreFactory {
    /**
     * Any id outside the six returns null; for example "snes" yields no adapter.
     */
    override fun adapter(systemId: String): CoreAdapter? = if (systemId in setOf("gb", "gbc", "nes", "sms", "gg", "ngp")) Adapter(systemId) else null
    private inner class Adapter(private val system: String) : CoreAdapter {
        override val descriptor = CoreDescriptor(system, system, setOf(CoreCapability.SAVE_STATES, CoreCapability.PERSISTENT_SAVES, CoreCapability.RESET))
        override val supportsFreshGame = true
        override suspend fun open(game: GameDescriptor): CoreSession {
            // Both reads finish in the suspending caller before the session's backend lambda is
            // built.
            val rom = read(game.content); val ram = battery.readBattery(game.id)
            return ThreadedCoreSession.open(system, { battery.writeBattery(game.id, it) }) {
                when (system) { "gb", "gbc" -> GameBoyBackend(rom, ram)
                    "nes" -> NesBackend(rom, ram)
                    "sms", "gg" -> Sega8Backend(rom, ram, system == "gg", game.content.value)
                    else -> PocketBackend(rom, ram, game.content.value) }
            }
        }
    }
}
