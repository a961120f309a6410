/*
 * Combines a builtin core factory with externally registered native engines and chooses which
 * adapter serves a game or system. `register` validates an engine and stores it by id together
 * with its owner in a state-flow map, and then mirrors that owner's systems into the
 * `SystemRegistry`. `release` drops all of an owner's engines. Per-game and per-system engine
 * choices are written under a mutex. Each register, release or selection bumps a revision counter
 * that is published as `changes`. Adapter lookup first checks that the system is permitted, then
 * tries the preferred external engine and falls back to the builtin adapter only when its id
 * matches the preference.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.CoreAdapter
import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.CoreDescriptor
import com.pelririo.nelkano.domain.CoreFactory
import com.pelririo.nelkano.domain.CorePreferences
import com.pelririo.nelkano.domain.CoreSession
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.GameId
import com.pelririo.nelkano.domain.GameSystems
import com.pelririo.nelkano.domain.NativeControlDescriptor
import com.pelririo.nelkano.domain.NativeEngineConnector
import com.pelririo.nelkano.domain.NativeEngineDescriptor
import com.pelririo.nelkano.domain.NativeOptionDescriptor
import com.pelririo.nelkano.domain.NativePlayerProfile
import com.pelririo.nelkano.domain.NativeResourceDescriptor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Checks the id, name and value lengths, then checks the value against the option type. For
 * example, an "integer" option accepts "3.0" because 3.0 % 1.0 == 0.0, and rejects "3.5". A
 * "string" value only has to fit in 4096 characters. A failed `require` throws
 * IllegalArgumentException; an unknown type throws IllegalStateException through `error`.
 */
fun validateNativeOption(option: NativeOptionDescriptor, value: String) {
    require(option.id.length in 1..64 && option.name.length in 1..128 && value.length <= 4096)
    when (option.type) {
        "enum" -> require(option.values.size in 1..128 && option.values.map { it.id }.distinct().size == option.values.size && option.values.any { it.id == value }) { "engine-option-value" }
        "boolean" -> require(value in setOf("true", "false")) { "engine-option-value" }
        "number", "integer" -> {
            // Text that does not parse gives null, and the `require` below rejects it.
            val number = value.toDoubleOrNull()
            // Each `?.let { ... } != false` makes an absent bound pass, because null != false,
            // while a present bound must be finite and satisfied. The step is only checked to be
            // finite and positive.
            require(
                number != null && number.isFinite() &&
                        (option.type == "number" || number % 1.0 == 0.0) &&
                        option.min?.let { it.isFinite() && number >= it } != false &&
                        option.max?.let { it.isFinite() && number <= it } != false &&
                        option.step?.let { it.isFinite() && it > 0.0 } != false
            )
        }
        "string" -> Unit
        else -> error("engine-option-type")
    }
}

/**
 * Implements `CoreFactory` itself, so it can stand wherever the builtin factory is used.
 * Preferences default to an in-memory store.
 */
class CoreRegistry(
    private val builtin: CoreFactory,
    private val connector: NativeEngineConnector,
    private val preferences: CorePreferences = MemoryCorePreferences(),
    val systems: SystemRegistry = SystemRegistry()
) : CoreFactory {
    /**
     * The owner is compared when an id is replaced and when engines are released.
     */
    private data class Entry(val owner: String, val descriptor: NativeEngineDescriptor)

    /**
     * Keyed by engine id and replaced as a whole map through compareAndSet, so concurrent register
     * and release calls retry instead of losing each other's changes.
     */
    private val installed = MutableStateFlow<Map<String, Entry>>(emptyMap())
    /**
     * Serializes the snapshot-then-write sequence in the two select methods, so that two
     * selections cannot overwrite each other's change.
     */
    private val preferencesGate = Mutex()
    /**
     * Incremented after each register, release, selectGame and selectSystem, so observers of
     * `changes` know when to reload.
     */
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()

    /**
     * Narrows each engine's systems to those the `SystemRegistry` permits, drops engines left with
     * no systems, and sorts by id. The id order decides which engine `adapter(game)` picks when no
     * preference is set.
     */
    val engines: List<NativeEngineDescriptor>
        get() = installed.value.values.map { entry ->
            entry.descriptor.copy(
                systems = entry.descriptor.systems.filter { systems.permits(it.id) }
            )
        }.filter { it.systems.isNotEmpty() }.sortedBy { it.id }

    /**
     * All checks run before any state is touched, so a failing `require` leaves the registry and
     * `SystemRegistry` unchanged.
     */
    fun register(owner: String, descriptor: NativeEngineDescriptor) {
        require(owner.isNotBlank() && owner.length <= 512)
        require(descriptor.id.isNotBlank() && descriptor.id.length <= 512)
        require(descriptor.releaseCode >= 0)
        require(descriptor.protocolVersion == 1 && descriptor.abiVersion == 1)
        // The contract hash must be exactly 64 lowercase hexadecimal characters.
        require(Regex("[a-f0-9]{64}").matches(descriptor.contractSha256))
        require(descriptor.stateCompatibilityId.length in 1..128)
        require(descriptor.storageCompatibilityId.length in 1..128)
        // Between 1 and 32 systems, with no repeated system id.
        require(descriptor.systems.isNotEmpty() && descriptor.systems.size <= 32)
        require(descriptor.systems.map { it.id }.distinct().size == descriptor.systems.size)
        descriptor.systems.forEach { system ->
            require(Regex("[a-z0-9][a-z0-9._-]{0,63}").matches(system.id))
            require(system.name.length in 1..128)
            require(system.extensions.size <= 64)
            // A leading dot is stripped first, so "zip" and ".zip" both pass.
            system.extensions.forEach { require(Regex("[a-zA-Z0-9]{1,16}").matches(it.removePrefix("."))) }
        }
        require(descriptor.controls.size <= 128)
        // Uniqueness is by (port, id) pair, so the same control id may appear on different ports.
        require(descriptor.controls.map { it.port to it.id }.distinct().size == descriptor.controls.size)
        descriptor.controls.forEach { control ->
            require(control.port.length in 1..64)
            require(control.id.length in 1..64)
            require(control.kind in setOf("button", "axis", "trigger"))
            require(control.min.isFinite() && control.max.isFinite())
            // For example, min -1, max 1 and default 0 pass, while min == max is rejected.
            require(control.min >= -1_000_000.0 && control.max <= 1_000_000.0 && control.min < control.max)
            require(control.defaultValue in control.min..control.max)
            require(control.legacyKey == null || control.legacyKey in 0..40)
            require(
                control.semantic == null ||
                    control.semantic in setOf("left-x", "left-y", "right-x", "right-y", "left-trigger", "right-trigger")
            )
        }
        require(descriptor.options.size <= 64)
        require(descriptor.options.map { it.id }.distinct().size == descriptor.options.size)
        // Each option's default must pass the same check a runtime value would.
        descriptor.options.forEach { option -> validateNativeOption(option, option.defaultValue) }
        // An engine id may only be replaced by the owner that installed it.
        while (true) {
            // Retry loop: take a snapshot, check ownership against it, and try to swap. If another
            // thread changed the map in between, the loop repeats with a fresh snapshot.
            val current = installed.value
            val owned = current[descriptor.id]?.owner
            if (owned != null && owned != owner) throw IllegalArgumentException("engine-id-owned")
            // The same owner registering an existing id replaces the old entry.
            if (installed.compareAndSet(current, current + (descriptor.id to Entry(owner, descriptor)))) break
        }
        // Rebuilds the owner's full system list from all of its engines, not only this descriptor,
        // because `systems.register` receives the whole set.
        systems.register(owner, installed.value.values.filter { it.owner == owner }.flatMap { it.descriptor.systems })
        revision.update { it + 1L }
    }

    /**
     * Removes every engine of this owner; an unknown owner leaves the map as it is but still bumps
     * the revision.
     */
    fun release(owner: String) {
        while (true) {
            val current = installed.value
            if (installed.compareAndSet(current, current.filterValues { it.owner != owner })) break
        }
        systems.release(owner)
        revision.update { it + 1L }
    }

    /**
     * Returns the stored descriptor as is, without the permit filtering applied in `engines`.
     */
    fun descriptor(id: String): NativeEngineDescriptor? = installed.value[id]?.descriptor

    /**
     * A per-game choice takes priority over the per-system choice.
     */
    fun preference(game: GameDescriptor): String? {
        val state = preferences.snapshot()
        return state.games[game.id.value] ?: state.systems[game.systemId]
    }

    /**
     * Lists the builtin core first, then external engines in id order. When `GameSystems.names`
     * knows the system, the builtin entry's name becomes that system name followed by " ·
     * incluido".
     */
    fun available(game: GameDescriptor): List<CoreDescriptor> {
        if (!systems.permits(game.systemId)) return emptyList()
        val result = mutableListOf<CoreDescriptor>()
        // The descriptor is copied with the adapter's own binding, so the listed entry carries the
        // binding that would actually be used.
        builtin.adapter(game)?.let {
            result += it.descriptor.copy(
                binding = it.binding,
                name = GameSystems.names[game.systemId]?.let { system -> "$system · incluido" }
                    ?: it.descriptor.name
            )
        }
        engines.filter { engine -> engine.systems.any { system -> system.id == game.systemId } }.forEach { engine ->
            result += CoreDescriptor(
                engine.id, game.systemId, engine.capabilities, engine.binding, engine.name
            )
        }
        return result
    }

    /**
     * A null engineId clears the game's choice, so lookup falls back to the system choice. Only
     * the length of the engine id is checked, not whether the engine is installed.
     */
    suspend fun selectGame(game: GameId, engineId: String?) {
        preferencesGate.withLock {
            if (engineId != null) require(engineId.length in 1..512)
            val state = preferences.snapshot()
            preferences.write(
                state.copy(
                    games = if (engineId == null) {
                        state.games - game.value
                    } else {
                        state.games + (game.value to engineId)
                    }
                )
            )
            revision.update { it + 1L }
        }
    }

    /**
     * Same as `selectGame` but keyed by system id; a null engineId removes the system entry.
     */
    suspend fun selectSystem(systemId: String, engineId: String?) {
        preferencesGate.withLock {
            if (engineId != null) require(engineId.length in 1..512)
            val state = preferences.snapshot()
            preferences.write(
                state.copy(
                    systems = if (engineId == null) {
                        state.systems - systemId
                    } else {
                        state.systems + (systemId to engineId)
                    }
                )
            )
            revision.update { it + 1L }
        }
    }

    /**
     * With no system preference, returns the builtin adapter. Otherwise tries the preferred
     * external engine, then the builtin adapter only if its id equals the preference, so a
     * preference naming an absent engine yields null.
     */
    override fun adapter(systemId: String): CoreAdapter? {
        if (!systems.permits(systemId)) return null
        val preferred = preferences.snapshot().systems[systemId] ?: return builtin.adapter(systemId)
        return external(systemId, preferred) ?: builtin.adapter(systemId)?.takeIf {
            it.descriptor.id == preferred
        }
    }

    /**
     * With no preference, returns the builtin adapter if there is one, else the lowest-id
     * permitted engine that lists the system.
     */
    override fun adapter(game: GameDescriptor): CoreAdapter? {
        if (!systems.permits(game.systemId)) return null
        val preferred = preference(game)
        if (preferred == null) {
            return builtin.adapter(game)
                ?: engines.firstOrNull { engine -> engine.systems.any { it.id == game.systemId } }
                    ?.let { external(game.systemId, it.id) }
        }
        // A preference that matches neither an installed engine nor the builtin id yields null
        // rather than another core.
        return external(game.systemId, preferred) ?: builtin.adapter(game)?.takeIf {
            it.descriptor.id == preferred
        }
    }

    /**
     * A binding pins the exact core. A builtin binding must match the builtin engine id. An
     * external binding must match the installed descriptor's state and storage compatibility ids,
     * otherwise null is returned instead of opening data from an incompatible engine.
     */
    override fun adapter(game: GameDescriptor, binding: CoreBinding?): CoreAdapter? {
        if (!systems.permits(game.systemId)) return null
        if (binding == null) return adapter(game)
        if (!binding.external) {
            return builtin.adapter(game)?.takeIf { it.binding.engineId == binding.engineId }
        }
        val expected = descriptor(binding.engineId) ?: return null
        if (expected.stateCompatibilityId != binding.stateCompatibilityId ||
            expected.storageCompatibilityId != binding.storageCompatibilityId
        ) return null
        return external(game.systemId, binding.engineId)
    }

    /**
     * Reads the raw installed entry rather than `engines`, and returns null if the engine does not
     * list the system. The captured `owned` entry lets `open` detect a later replace or release.
     */
    private fun external(system: String, id: String): CoreAdapter? {
        val owned = installed.value[id] ?: return null
        val engine = owned.descriptor
        if (engine.systems.none { it.id == system }) return null
        return object : CoreAdapter {
            val knownBinding = engine.binding
            override val binding = knownBinding
            override val descriptor = CoreDescriptor(
                engine.id, system, engine.capabilities, knownBinding, engine.name
            )

            override suspend fun open(game: GameDescriptor): CoreSession {
                // Data-class equality: re-registering an identical owner and descriptor still
                // matches, but a changed descriptor or a release makes open fail.
                if (installed.value[id] != owned) error("engine-unavailable")
                val session = connector.open(engine, game, knownBinding)
                // The check is repeated after `connector.open` because the entry may change while
                // it runs. Any failure closes the session before rethrowing, so it is not left
                // open.
                try {
                    if (installed.value[id] != owned) error("engine-unavailable")
                    // A session may report no binding; if it reports one, it must equal the
                    // descriptor's binding.
                    require(session.binding == null || session.binding == knownBinding) {
                        "engine-binding-mismatch"
                    }
                } catch (t: Throwable) {
                    session.close()
                    throw t
                }
                // Delegates everything to the session but forces the descriptor's binding and
                // fills any empty native lists from the descriptor.
                return object : CoreSession by session {
                    override val binding = knownBinding

                    override val nativePlayerProfile: NativePlayerProfile?
                        get() = engine.systems.first { it.id == system }.playerProfile

                    override val nativeControls: List<NativeControlDescriptor>
                        get() = session.nativeControls.ifEmpty { engine.controls }

                    override val nativeOptions: List<NativeOptionDescriptor>
                        get() = session.nativeOptions.ifEmpty { engine.options }

                    override val nativeResources: List<NativeResourceDescriptor>
                        get() = session.nativeResources.ifEmpty { engine.resources }
                }
            }
        }
    }
}
