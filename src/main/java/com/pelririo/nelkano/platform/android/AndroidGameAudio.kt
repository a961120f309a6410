/*
 * Plays RPG Maker-style sound commands through one MediaPlayer per channel, and gives each sound
 * effect its own numbered channel. update clears all players when the session id changes and
 * applies pause changes to prepared players. It then runs the command list only if that list is a
 * new instance. Players prepare asynchronously, and each listener first checks that its player is
 * still the one registered for that channel. While an ME plays, BGM is held paused.
 */
package com.pelririo.nelkano.platform.android

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.util.Log
import com.pelririo.nelkano.domain.SoundPlayback
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class AndroidGameAudio(
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
) : AutoCloseable {
    /**
     * SupervisorJob stops one failed fade from cancelling the others, and close cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val players = mutableMapOf<String, MediaPlayer>()
    private val fades = mutableMapOf<String, Job>()
    /**
     * Holds the channels whose player has reached its prepared callback; start and pause are
     * called only on these channels.
     */
    private val prepared = mutableSetOf<String>()
    private var session: String? = null
    private var paused = false
    private var lastCommands: List<SoundPlayback>? = null
    private var serial = 0
    private var gain = 0.7f
    private val volumes = mutableMapOf<String, Float>()

    fun volume(value: Int) {
        // For example, 70 becomes 0.7 and 150 is clamped to 1.0. Each player is then reset to its
        // base volume times this gain.
        gain = value.coerceIn(0, 100) / 100f
        players.forEach { (channel, player) ->
            runCatching {
                val target = (volumes[channel] ?: 1f) * gain
                player.setVolume(target, target)
            }
        }
    }

    private fun stop(channel: String) {
        fades.remove(channel)?.cancel()
        prepared.remove(channel)
        volumes.remove(channel)
        players.remove(channel)?.also { runCatching { it.release() } }
        // Los efectos ME del RPG Maker silencian momentáneamente el BGM.
        if (channel == "ME" && !paused && "BGM" in prepared) {
            players["BGM"]?.let { runCatching { it.start() } }
        }
    }

    private fun clear() = players.keys.toList().forEach(::stop)

    fun update(id: String?, commands: List<SoundPlayback>, pause: Boolean) {
        if (session != id) {
            clear()
            session = id
            lastCommands = null
        }
        if (id == null) return
        if (paused != pause) {
            paused = pause
            players.forEach { (channel, player) ->
                if (channel in prepared) runCatching {
                    if (paused) player.pause()
                    else if (channel != "BGM" || "ME" !in players) player.start()
                }
            }
        }
        // This compares identity, not equality, so the same list object is not replayed on every
        // call, while an equal but new list is replayed.
        if (commands === lastCommands) return
        lastCommands = commands
        for (command in commands) {
            // The channel is the text after the first underscore, so PLAY_BGM gives BGM.
            val channel = command.kind.substringAfter('_')
            when {
                command.kind.startsWith("STOP_") ->
                    players.keys.filter { it == channel || it.startsWith("$channel-") }.forEach(::stop)
                command.kind.startsWith("FADE_") -> {
                    val player = players[channel] ?: continue
                    fades.remove(channel)?.cancel()
                    fades[channel] = scope.launch {
                        // Volume drops every 25 ms and reaches zero on the last step. For example,
                        // 1000 ms gives 40 steps, each lowering the level by 1/40. Durations under
                        // 50 ms give a single step.
                        val steps = (command.durationMs / 25).coerceAtLeast(1)
                        repeat(steps) { step ->
                            runCatching {
                                val level = (volumes[channel] ?: 1f) * gain * (1f - (step + 1f) / steps)
                                player.setVolume(level, level)
                            }
                            delay(25)
                        }
                        // The channel is stopped only if no new play replaced its player during
                        // the fade.
                        if (players[channel] === player) stop(channel)
                    }
                }
                command.kind.startsWith("PLAY_") -> {
                    val content = command.content ?: continue
                    // For BGM, BGS and ME, this replaces the current player on that channel, while
                    // each effect gets a new SE-n name.
                    val actualChannel = if (channel == "SE") "SE-${serial++}" else channel
                    stop(actualChannel)
                    // Effects are capped at 16. The first SE-n key in insertion order, which is
                    // the oldest, is stopped, since mutableMapOf keeps insertion order.
                    if (channel == "SE" && players.keys.count { it.startsWith("SE-") } >= 16) {
                        players.keys.firstOrNull { it.startsWith("SE-") }?.let(::stop)
                    }
                    try {
                        val player = MediaPlayer()
                        // The player is registered before setup so the listeners can compare
                        // against it, and so stop can release it if setup throws.
                        players[actualChannel] = player
                        player.setDataSource(content.value)
                        player.isLooping = channel == "BGM" || channel == "BGS"
                        val base = command.volume.coerceIn(0, 100) / 100f
                        volumes[actualChannel] = base
                        player.setVolume(base * gain, base * gain)
                        player.setOnPreparedListener { ready ->
                            if (players[actualChannel] !== ready) {
                                runCatching { ready.release() }
                                return@setOnPreparedListener
                            }
                            prepared += actualChannel
                            runCatching {
                                // Pitch is clamped to 50..200 percent, so 150 becomes 1.5, while
                                // speed stays at 1.
                                ready.playbackParams = PlaybackParams()
                                    .setPitch(command.pitch.coerceIn(50, 200) / 100f)
                                    .setSpeed(1f)
                                // An ME pauses the BGM, and BGM does not start while an ME player
                                // exists.
                                if (channel == "ME") players["BGM"]?.let { runCatching { it.pause() } }
                                if (paused) ready.pause()
                                else if (channel != "BGM" || "ME" !in players) ready.start()
                            }
                        }
                        player.setOnCompletionListener { ready ->
                            if (players[actualChannel] !== ready) return@setOnCompletionListener
                            stop(actualChannel)
                            if (channel == "ME" && !paused && "BGM" in prepared) {
                                players["BGM"]?.let { runCatching { it.start() } }
                            }
                        }
                        player.setOnErrorListener { failed, _, _ ->
                            if (players[actualChannel] === failed) stop(actualChannel)
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            true
                        }
                        player.prepareAsync()
                    } catch (cause: Exception) {
                        stop(actualChannel)
                        Log.w("NelkanoAudio", "No se pudo iniciar audio RGSS", cause)
                    }
                }
            }
        }
    }

    override fun close() {
        clear()
        scope.cancel()
    }
}
