/*
 * Tracks which owners are started, which owner-and-game pairs ask for a new game, and at most one
 * active session for a game, each in a MutableStateFlow. configure stores policies. prepare or
 * loaded then build the session from that game's policies and any decoded save, which validate
 * checks first. The readers return values only when the session is for the queried game, and ended
 * clears it.
 */
package com.pelririo.nelkano.application

import com.pelririo.nelkano.domain.GameId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Tracks selected save modules and whether a fresh game may start. */
class ModuleSavePolicy {
    private val available = MutableStateFlow<Set<String>>(emptySet())
    private val policies =
        MutableStateFlow<Map<Pair<String, GameId>, Policy>>(emptyMap())
    private val active = MutableStateFlow<Active?>(null)
    fun started(owner: String) {
        available.update { it + owner }
    }
    fun released(owner: String) {
        available.update { it - owner }
        // Policies are keyed by owner and game, so every entry for this owner is removed whatever
        // its game.
        policies.update { map ->
            map.filterKeys { it.first != owner }
        }
    }
    fun configure(owner: String, game: GameId, newGame: Boolean) {
        if (owner !in available.value) error("module-revoked")
        require(owner.encodeToByteArray().size in 1..512 && '@' in owner)
        val current = active.value
        // A new-game policy is refused while a session for the same game is active, unless the
        // owner is already in that session's fresh set.
        if (newGame && current != null && current.game == game &&
            owner !in current.fresh
        )
            throw FreshModuleGameRequired()
        policies.update { map ->
            if (map.size >= 256 && owner to game !in map)
                throw IllegalArgumentException("save-policy-limit")
            map + (owner to game to Policy(owner, game, newGame))
        }
        if (current?.game == game) active.update {
            it?.copy(owners = it.owners + owner)
        }
    }
    internal fun validate(game: GameId, decoded: ModuleSaveEnvelope.Decoded) {
        val missing = decoded.owners - available.value
        if (missing.isNotEmpty()) throw MissingSaveModules(missing)
        policies.value.values.forEach { policy ->
            if (policy.game == game && policy.newGame &&
                policy.owner !in decoded.fresh
            ) throw FreshModuleGameRequired()
        }
    }
    internal fun prepare(game: GameId, loaded: ModuleSaveEnvelope.Decoded? = null) {
        loaded?.let { validate(game, it) }
        val selected = policies.value.values.filter { it.game == game }
        val newGames = selected.filter { it.newGame }.map { it.owner }.toSet()
        // With a loaded save, fresh comes from the save and owners combine both sources;
        // skipBattery follows the policies alone.
        active.value = Active(
            game,
            selected.map { it.owner }.toSet() + (loaded?.owners ?: emptySet()),
            loaded?.fresh ?: newGames,
            newGames.isNotEmpty()
        )
    }
    internal fun loaded(game: GameId, decoded: ModuleSaveEnvelope.Decoded) {
        validate(game, decoded)
        val selected = policies.value.values.filter { it.game == game }
            .map { it.owner }.toSet()
        // A session for another game is cleared.
        active.update {
            // With no session, the value stays null. A session for this game is kept, with its
            // fresh set replaced and skipBattery unchanged.
            it?.takeIf { current -> current.game == game }?.copy(
                owners = selected + decoded.owners,
                fresh = decoded.fresh
            )
        }
    }
    fun requirements(game: GameId): Set<String> {
        val current = active.value
        return if (current?.game == game) current.owners else emptySet()
    }
    fun freshRequirements(game: GameId): Set<String> {
        val current = active.value
        return if (current?.game == game) current.fresh else emptySet()
    }
    fun ensureAvailable(game: GameId) {
        // An owner released after configure is reported here as missing.
        val missing = requirements(game) - available.value
        if (missing.isNotEmpty()) throw MissingSaveModules(missing)
    }
    fun skipsBattery(game: GameId): Boolean {
        val current = active.value
        return current?.game == game && current.skipBattery
    }
    fun ended() {
        active.value = null
    }

    private data class Policy(
        val owner: String,
        val game: GameId,
        val newGame: Boolean
    )
    private data class Active(
        val game: GameId,
        val owners: Set<String>,
        val fresh: Set<String>,
        val skipBattery: Boolean
    )
}
