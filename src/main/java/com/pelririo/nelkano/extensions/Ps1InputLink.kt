/*
 * Lockstep input exchange for two-player PS1 netplay. Each call to next sends the local pad mask
 * for the frame that is delay steps ahead. It then takes the remote mask for the current frame,
 * delivered earlier through offer, and returns both pads ordered by role. Frames below delay use
 * neutral masks. A missing remote mask returns null without advancing, so the caller must call
 * next again.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.domain.SharedConsoleFrameLink
import com.pelririo.nelkano.domain.SharedConsolePads
import kotlinx.coroutines.channels.Channel

internal class Ps1InputLink(private val role: Int, private val delay: Int) : SharedConsoleFrameLink {
    /** Entradas del mando local listas para enviarse por la red. */
    val outgoing = Channel<Ps1NetplayWire.Input>(32)

    private val incoming = Channel<Ps1NetplayWire.Input>(32)
    private val local = mutableMapOf<Int, Long>()
    private val remote = mutableMapOf<Int, Long>()
    private var frame = 0
    /**
     * Remote inputs must arrive numbered delay, delay+1, and so on, in order, matching the first
     * frame each side sends.
     */
    private var expectedRemote = delay

    /** Instante en que se consumió la última entrada. */
    @Volatile var advancedAt = System.nanoTime()
        private set

    init {
        require(role in 0..1)
        require(delay in 1..6)
    }

    fun offer(input: Ps1NetplayWire.Input) {
        require(input.frame == expectedRemote++) { "Las entradas de PS1 han perdido la sincronía." }
        check(incoming.trySend(input).isSuccess) { "La cola de entradas de PS1 excedió su límite." }
    }

    override fun next(local: Set<Int>): SharedConsolePads? {
        while (true) {
            val remote = incoming.tryReceive().getOrNull() ?: break
            // This is the accepted window: with delay 2 at frame 5, remote frames 5 to 12 are
            // allowed and anything outside fails.
            val maximum = (frame + delay * 2 + 3)
            check(remote.frame in frame..maximum) { "La otra consola de PS1 está fuera de sincronía." }
            this.remote[remote.frame] = remote.mask
        }
        val sharedFrame = frame + delay
        // The guard keeps a stalled frame from sending its local input again when next is retried.
        if (sharedFrame !in this.local) {
            val mask = Ps1NetplayWire.mask(local)
            check(outgoing.trySend(Ps1NetplayWire.Input(sharedFrame, mask)).isSuccess) { "La red no puede enviar las entradas de PS1." }
            this.local[sharedFrame] = mask
        }
        // Los fotogramas iniciales usan entradas neutrales conocidas para ocultar el retardo inicial.
        val remoteMask = if (frame < delay) 0L else remote.remove(frame) ?: return null
        val localMask = if (frame < delay) 0L else checkNotNull(this.local.remove(frame))
        frame += 1
        advancedAt = System.nanoTime()
        val first = Ps1NetplayWire.keys(localMask)
        val second = Ps1NetplayWire.keys(remoteMask)
        return if (role == 0) SharedConsolePads(first, second) else SharedConsolePads(second, first)
    }
}
