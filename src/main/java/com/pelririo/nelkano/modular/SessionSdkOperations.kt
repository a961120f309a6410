/*
 * Dispatches host calls, each a method name plus a JSON argument array, onto a SessionOwner. Each
 * branch checks the argument count and shapes, converts the values to typed ones and invokes the
 * matching session command. Close and volume act on the owner directly. Launch and saves.open look
 * up a game, open it, and then require that a session became active. Input, touch and the
 * remaining per-session operations first read a reference object holding an id and a generation,
 * while snapshot serializes the active state. Invalid input throws from require or error rather
 * than returning a JSON error value.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.application.PlayerOperation
import com.pelririo.nelkano.application.PlayerPresentation
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionServiceArguments
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.CoreCapability
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.SessionReference
import com.pelririo.nelkano.sdk.EmulationOperations
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Converts JSON arguments to typed session commands. */
class SessionSdkOperations(
    private val sessions: SessionOwner,
    private val findGame: suspend (String) -> GameDescriptor? = { null },
) : EmulationOperations {
    // Methods are matched in sequence. Any name not caught by the explicit branches falls through
    // to the generic session-reference path at the end, which reports an unknown name only after
    // validating the argument shape.
    override suspend fun call(method: String, args: JsonArray): JsonElement {
        if (method == "emulation.close") {
            require(args.isEmpty())
            sessions.close()
            return JsonPrimitive(true)
        }
        if (method == "emulation.volume") {
            require(args.size == 1)
            sessions.setVolume(SessionServiceArguments.integer(args[0]))
            return JsonPrimitive(true)
        }
        if (method == "saves.open") {
            require(args.size == 3)
            // With the constructor's default lookup, which returns null for every id, this branch
            // and library.launch always fail with game-not-found.
            val descriptor = findGame(SessionServiceArguments.string(args[0])) ?: error("game-not-found")
            sessions.openSaved(
                descriptor,
                SessionServiceArguments.integer(args[1]),
                SessionServiceArguments.binding(args[2]),
            )
            // Opening can return without leaving an active session, so success is reported only
            // after the state is checked again.
            require(sessions.state.value is SessionState.Active) { "session-unavailable" }
            return JsonPrimitive(true)
        }
        if (method in setOf("emulation.input", "emulation.touch")) {
            // Input takes one integer and one flag after the reference, while touch takes two
            // integers and a flag, hence three versus four elements.
            require(args.size == if (method == "emulation.input") 3 else 4)
            val object_ = args[0].jsonObject
            // Key sets are compared exactly, so an extra or a missing field fails.
            require(object_.keys == setOf("id", "generation"))
            val session = SessionReference(
                SessionServiceArguments.string(object_.getValue("id")),
                object_.getValue("generation").jsonPrimitive.long,
            )
            // Input addressed to any session other than the active one is rejected.
            require((sessions.state.value as? SessionState.Active)?.session == session) { "stale-session" }
            if (method == "emulation.input") {
                sessions.input(
                    session,
                    SessionServiceArguments.integer(args[1]),
                    SessionServiceArguments.boolean(args[2]),
                )
                return JsonPrimitive(true)
            }
            // Unlike input, touch is not given the session reference, so the stale check above is
            // its only tie to a session.
            sessions.touch(
                SessionServiceArguments.integer(args[1]),
                SessionServiceArguments.integer(args[2]),
                SessionServiceArguments.boolean(args[3]),
            )
            return JsonPrimitive(true)
        }
        if (method == "library.launch") {
            require(args.size == 2)
            val gameId = args[0].jsonPrimitive
            require(gameId.isString)
            val descriptor = findGame(gameId.content) ?: error("game-not-found")
            // A JSON null slot opens a fresh session. Any other value must be an unquoted number
            // used as the save slot, e.g. 2 opens slot 2 while "2" is rejected.
            if (args[1] == JsonNull) sessions.open(descriptor)
            else {
                val slot = args[1].jsonPrimitive
                require(!slot.isString)
                sessions.openSaved(descriptor, slot.int)
            }
            require(sessions.state.value is SessionState.Active) { "session-unavailable" }
            return JsonPrimitive(true)
        }
        if (method == "emulation.snapshot") {
            require(args.isEmpty())
            // Without an active session the snapshot is JSON null rather than an error.
            val active = sessions.state.value as? SessionState.Active ?: return JsonNull
            // A session with no presentation yet reports the default presentation values.
            val display = active.presentation ?: PlayerPresentation()
            return buildJsonObject {
                put("session", buildJsonObject {
                    put("id", active.session.id)
                    put("generation", active.session.generation)
                })
                put("gameId", active.game.id.value)
                put("gameTitle", active.game.title)
                put("systemId", active.game.systemId)
                put("paused", active.paused)
                put("pauseAllowed", active.pauseAllowed)
                put("capabilities", JsonArray(active.capabilities.map { JsonPrimitive(it.name) }))
                put("slots", JsonArray(active.slots.map { JsonPrimitive(it) }))
                // Saving needs the SAVE_STATES capability, and a missing frame counts as allowing
                // it; only a frame whose canSave is false blocks it.
                put("canSave", active.capabilities.contains(CoreCapability.SAVE_STATES) && active.frame?.canSave != false)
                put("display", buildJsonObject {
                    put("fullscreen", display.fullscreen)
                    put("stretch", display.stretch)
                    put("screenMode", display.screenMode)
                    put("selectedSlot", display.selectedSlot)
                })
            }
        }
        // Every remaining method takes exactly a session reference and one value, so a wrong count
        // fails here before an unknown name is reported.
        require(args.size == 2) { "invalid-arguments" }
        val object_ = args[0].jsonObject
        require(object_.keys == setOf("id", "generation"))
        val id = object_.getValue("id").jsonPrimitive
        val generation = object_.getValue("generation").jsonPrimitive
        // The id must be a quoted string and the generation an unquoted non-negative number, e.g.
        // {"id":"a","generation":3} passes while a generation of "3" or -1 fails.
        require(id.isString && !generation.isString && generation.long >= 0)
        val session = SessionReference(id.content, generation.long)
        val operation: PlayerOperation
        val number: Int
        // Each branch assigns both operation and number, the integer that operate receives;
        // operations without a value pass 0.
        when (method) {
            "emulation.setPaused" -> {
                val value = args[1].jsonPrimitive
                require(!value.isString)
                operation = if (value.boolean) PlayerOperation.PAUSE else PlayerOperation.RESUME
                number = 0
            }
            "emulation.setFullscreen", "emulation.setStretch" -> {
                val value = args[1].jsonPrimitive
                require(!value.isString)
                operation = if (method.endsWith("Fullscreen")) PlayerOperation.FULLSCREEN else PlayerOperation.STRETCH
                // The flag becomes 1 for true and 0 for false, e.g. setStretch with true sends
                // STRETCH with 1.
                number = if (value.boolean) 1 else 0
            }
            "emulation.setScreenMode" -> {
                operation = PlayerOperation.SCREEN_MODE
                number = callNumber(args)
            }
            "emulation.selectSlot" -> {
                operation = PlayerOperation.SELECT_SLOT
                number = callNumber(args)
            }
            "emulation.reset" -> {
                // Reset takes no value, yet the second element must still be present as an
                // explicit null.
                require(args[1] == JsonNull)
                operation = PlayerOperation.RESET; number = 0
            }
            "saves.save" -> {
                operation = PlayerOperation.SAVE
                number = callNumber(args)
            }
            "saves.load" -> {
                operation = PlayerOperation.LOAD
                number = callNumber(args)
            }
            else -> error("unknown-host-operation")
        }
        // The session reference, operation and number go to operate, whose result is returned
        // wrapped as a JSON primitive.
        return JsonPrimitive(sessions.operate(session, operation, number))
    }

    // Reads the second argument as an Int and refuses quoted strings: 4 gives 4, "4" fails the
    // check, and 2.5 fails to parse.
    private fun callNumber(array: JsonArray): Int {
        val value = array[1].jsonPrimitive
        require(!value.isString)
        return value.int
    }
}
