/*
 * Serves the modules' gameMod.* requests against the running core: call checks the grant and
 * dispatches by method name, and every port access goes through withPort, which takes the session
 * mutex and refuses any session other than the one the request names. Frame rules, watches and
 * byte claims are kept per owner in shared maps and a shared list. Claims stop one owner from
 * writing bytes another owner holds. When a module stops, release drops its rules, watches,
 * claims, searches and held keys.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.domain.CoreByteOrder
import com.pelririo.nelkano.domain.CoreFrameRule
import com.pelririo.nelkano.domain.CoreMemoryCondition
import com.pelririo.nelkano.domain.CoreMemoryRange
import com.pelririo.nelkano.domain.CoreMemoryRead
import com.pelririo.nelkano.domain.CoreMemoryWatch
import com.pelririo.nelkano.domain.CoreMemoryWrite
import com.pelririo.nelkano.domain.CoreModCapabilities
import com.pelririo.nelkano.domain.CoreModPort
import com.pelririo.nelkano.domain.SessionReference
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/** Reads mod memory of the active session [ref] through its core's mod port. */
internal suspend fun SessionOwner.readModMemory(ref: SessionReference, ranges: List<CoreMemoryRange>): List<CoreMemoryRead> =
    GameModOperations.withPort(this, ref) { it.readMemory(ranges) }

/**
 * The game-mod layer behind the modules' gameMod.* calls: memory reads and writes, searches,
 * watches, frame rules and the memory ranges each owner claims, against the active session.
 */
class GameModOperations(private val sessions: SessionOwner) {
    /** Bytes [address, address + length) of a space held by [owner] (a frame rule or a patch). */
    data class Claim(val owner: String, val spaceId: String, val address: Long, val length: Int, val rule: String? = null) {
        /**
         * Half-open ranges in the same space overlap when each starts before the other ends: 16
         * with length 4 (16..19) and 20 with length 2 do not overlap, because 20 < 20 fails.
         */
        fun overlaps(other: Claim) = spaceId == other.spaceId && address < other.address + other.length && other.address < address + length
    }

    /**
     * A frame rule's owner, the session it was installed on and its request model, kept so
     * listRules can return it.
     */
    private class Rule(val owner: String, val session: SessionReference, val model: JSONObject)
    /**
     * A watch's owner and session; events only drains the watches of the active session.
     */
    private class Watch(val owner: String, val session: SessionReference)

    /**
     * Every owner's claimed byte ranges, changed and checked only while synchronized on this list.
     * Rule claims carry their rule id, so removing a rule drops exactly its ranges.
     */
    internal val claims = mutableListOf<Claim>()
    private val rules = linkedMapOf<String, Rule>()
    private val watches = linkedMapOf<String, Watch>()
    /**
     * Searches read memory through the session owner's mod memory reader and are released per
     * owner.
     */
    private val searches = GameModSearches(sessions.modMemoryReader())

    /** Each owner's claims among [additions] replace the ones they overlap; the rest stay. */
    internal fun replaceWith(target: MutableList<Claim>, additions: List<Claim>) = synchronized(target) {
        /**
         * Only claims without a rule are replaced: if owner p holds 0..7 and adds 4..11, the old
         * claim goes, but a rule claim of p at 0..7 would stay next to the new one.
         */
        target.removeAll { old -> old.rule == null && additions.any { it.owner == old.owner && it.overlaps(old) } }
        target.addAll(additions)
    }

    fun started(owner: String) = sessions.moduleSavePolicy.started(owner)

    /**
     * Local bookkeeping is dropped before the port is touched, so the owner's claims and ids are
     * gone even when no session is active or the port calls fail.
     */
    suspend fun release(owner: String) {
        sessions.moduleSavePolicy.released(owner)
        searches.release(owner)
        synchronized(claims) { claims.removeAll { it.owner == owner } }
        val ownRules = rules.filterValues { it.owner == owner }.keys.toList()
        val ownWatches = watches.filterValues { it.owner == owner }.keys.toList()
        ownRules.forEach { rules.remove(it) }; ownWatches.forEach { watches.remove(it) }
        val active = sessions.currentReference() ?: return
        // Each removal is wrapped on its own, so one failed rule removal does not skip the rest,
        // and a session that no longer matches only skips this port cleanup.
        runCatching {
            withPort(sessions, active) { port ->
                ownRules.forEach { runCatching { port.removeRule(it) } }
                ownWatches.forEach { runCatching { port.unobserve(it) } }
            }
        }
        // Keys the module held are released on the core only when no other source still presses
        // them; with no running core, release returns here.
        sessions.mutex.withLock {
            val core = sessions.session ?: return
            sessions.keys.releaseModule(owner)?.forEach { if (!sessions.keys.isPressed(it)) core.key(it, false) }
        }
    }

    /** Memory changes seen by the owner's watches since the last call, as "memory" events. */
    suspend fun events(owner: String, granted: () -> Boolean): JSONArray {
        val out = JSONArray()
        // An empty array comes back when no session is active, when this owner has no watch on it,
        // or when the grant is gone; the port is asked only for the listed ids.
        val active = sessions.currentReference() ?: return out
        val ids = watches.filterValues { it.owner == owner && it.session == active }.keys.toList()
        if (ids.isEmpty() || !granted()) return out
        // Each change becomes one event whose ranges carry both the earlier and the new bytes in
        // base64.
        withPort(sessions, active) { it.takeChanges(ids) }.forEach { change ->
            out.put(JSONObject().put("type", "memory").put("id", change.id).put("sequence", change.sequence)
                .put("frame", change.frame).put("changes", change.changes)
                .put("ranges", JSONArray(change.ranges.map { delta ->
                    JSONObject().put("space", delta.spaceId).put("address", delta.address)
                        .put("before", encode(delta.before)).put("data", encode(delta.data))
                })))
        }
        return out
    }

    /**
     * Every request except configureSave starts with a session reference {id, generation} as its
     * first argument, and any port access goes through withPort, so a request for another session
     * fails with stale-session.
     */
    suspend fun call(owner: String, method: String, args: JSONArray, granted: () -> Boolean): Any {
        if (!granted()) error("module-revoked")
        // configureSave is handled first because its first argument is the save model, not a
        // session reference; it binds the policy to the game of the active session.
        if (method == "gameMod.configureSave") {
            val model = args.getJSONObject(0)
            val game = (sessions.state.value as? SessionState.Active)?.game?.id ?: error("session-unavailable")
            sessions.moduleSavePolicy.configure(owner, game, model.optBoolean("newGame", false))
            return true
        }
        val ref = args.getJSONObject(0).let { SessionReference(it.getString("id"), it.getLong("generation")) }
        return when (method) {
            "gameMod.capabilities" -> capabilities(withPort(sessions, ref) { it.capabilities() })
            "gameMod.input" -> input(owner, ref, args.getJSONObject(1))
            "gameMod.searchStart", "gameMod.searchRefine", "gameMod.searchRead", "gameMod.searchClose" ->
                searches.call(owner, ref, method, args.getJSONObject(1), withPort(sessions, ref) { it.capabilities() })
            "gameMod.read" -> {
                val ranges = list(args.getJSONObject(1), "ranges").map { CoreMemoryRange(it.getString("space"), it.getLong("address"), it.getInt("length")) }
                val reads = withPort(sessions, ref) { port ->
                    val c = port.capabilities()
                    // A read must fit the port's limits, 1 to maxRanges ranges and at most
                    // maxBytes in total: two 16-byte ranges need maxRanges of at least 2 and
                    // maxBytes of at least 32.
                    require(c.memoryRead && ranges.size in 1..c.maxRanges && ranges.sumOf { it.length } <= c.maxBytes) { "memory-read-limit" }
                    port.readMemory(ranges)
                }
                JSONObject().put("ranges", JSONArray(reads.map { JSONObject().put("space", it.spaceId).put("address", it.address).put("data", encode(it.data)) }))
            }
            "gameMod.readValues" -> {
                val values = list(args.getJSONObject(1), "values")
                withPort(sessions, ref) { port ->
                    val c = port.capabilities()
                    // Each value's byte length comes from its type, and the reads are paired back
                    // with the values by index, in request order.
                    val reads = port.readMemory(values.map { CoreMemoryRange(it.getString("space"), it.getLong("address"), GameModNumbers.size(it.getString("type"))) })
                    JSONObject().put("values", JSONArray(values.mapIndexed { index, v ->
                        GameModNumbers.decode(reads[index].data, v.getString("type"), endian(c, v))
                    }))
                }
            }
            "gameMod.write", "gameMod.writeValues" -> withPort(sessions, ref) { port ->
                val c = port.capabilities()
                require(c.memoryWrite) { "memory-write-unavailable" }
                // Raw writes carry their own expected bytes; writeValues first reads the current
                // bytes inside the same port call and passes them as each write's expected bytes.
                val writes = if (method == "gameMod.write") {
                    list(args.getJSONObject(1), "writes").map {
                        CoreMemoryWrite(it.getString("space"), it.getLong("address"), decode(it.getString("data")), decode(it.getString("expected")))
                    }
                } else {
                    val values = list(args.getJSONObject(1), "values")
                    val current = port.readMemory(values.map { CoreMemoryRange(it.getString("space"), it.getLong("address"), GameModNumbers.size(it.getString("type"))) })
                    values.mapIndexed { index, v ->
                        CoreMemoryWrite(v.getString("space"), v.getLong("address"), GameModNumbers.encode(v.get("value"), v.getString("type"), endian(c, v)), current[index].data)
                    }
                }
                // Allows 1 to maxRanges writes, or a single write when the port reports zero; each
                // write must be non-empty and as long as its expected bytes.
                require(writes.size in 1..maxOf(c.maxRanges, 1) && writes.all { it.data.isNotEmpty() && it.data.size == it.expected.size }) { "invalid-memory-write" }
                // Claims are checked only against other owners, and these write claims are not
                // recorded.
                checkClaims(owner, writes.map { Claim(owner, it.spaceId, it.address, it.data.size) })
                val result = port.writeMemory(writes)
                JSONObject().put("applied", result.applied).put("conflictIndex", result.conflictIndex ?: JSONObject.NULL)
            }
            "gameMod.observe" -> {
                val model = args.getJSONObject(1)
                val id = UUID.randomUUID().toString()
                val watch = CoreMemoryWatch(id, list(model, "ranges").map { CoreMemoryRange(it.getString("space"), it.getLong("address"), it.getInt("length")) }, model.optInt("everyFrames", 1))
                withPort(sessions, ref) { port ->
                    val c = port.capabilities()
                    // The watch count compares every stored watch, of all owners and sessions,
                    // against maxWatches.
                    require(c.memoryObserve && watches.size < c.maxWatches && watch.ranges.size in 1..c.maxWatchRanges &&
                        watch.ranges.sumOf { it.length } <= c.maxWatchBytes) { "memory-watch-limit" }
                    port.observe(watch)
                }
                // The watch is recorded only after the port accepted it, so a refused watch leaves
                // no entry.
                watches[id] = Watch(owner, ref)
                JSONObject().put("id", id)
            }
            "gameMod.unobserve" -> {
                val id = args.getString(1)
                // An unknown id or another owner's id returns false without touching the port.
                if (watches[id]?.owner != owner) return false
                watches.remove(id)
                withPort(sessions, ref) { it.unobserve(id) }
            }
            "gameMod.installRule" -> {
                val model = args.getJSONObject(1)
                val id = UUID.randomUUID().toString()
                // Rule writes carry empty expected bytes; the port receives them inside a
                // CoreFrameRule together with the optional conditions.
                val writes = list(model, "writes").map { CoreMemoryWrite(it.getString("space"), it.getLong("address"), decode(it.getString("data")), ByteArray(0)) }
                val conditions = if (model.has("conditions")) list(model, "conditions").map {
                    CoreMemoryCondition(it.getString("space"), it.getLong("address"), decode(it.getString("expected")))
                } else emptyList()
                // These claims are tagged with the new rule id and are checked inside the port
                // call, before the rule is installed.
                val added = writes.map { Claim(owner, it.spaceId, it.address, it.data.size, id) }
                withPort(sessions, ref) { port ->
                    val c = port.capabilities()
                    // rules.size counts the rules of every owner against maxFrameRules.
                    require(c.frameRules && rules.size < c.maxFrameRules && writes.isNotEmpty() &&
                        writes.sumOf { it.data.size } <= c.maxFrameRuleBytes) { "frame-rule-limit" }
                    checkClaims(owner, added)
                    port.installRule(CoreFrameRule(id, conditions, writes))
                }
                // The rule and its claims are recorded only after installRule returns; listRules
                // later hands out copies of the stored model with the id added, leaving the stored
                // model unchanged.
                rules[id] = Rule(owner, ref, model)
                synchronized(claims) { claims.addAll(added) }
                JSONObject().put("id", id)
            }
            "gameMod.removeRule" -> {
                val id = args.getString(1)
                if (rules[id]?.owner != owner) return false
                // Local state is dropped before the port call, so the rule's claims are freed even
                // if that call fails.
                rules.remove(id); synchronized(claims) { claims.removeAll { it.rule == id } }
                withPort(sessions, ref) { it.removeRule(id) }
            }
            "gameMod.listRules" -> JSONArray(rules.filterValues { it.owner == owner && it.session == ref }.map { (id, rule) ->
                JSONObject(rule.model.toString()).put("id", id)
            })
            else -> error("unknown-game-mod-operation")
        }
    }

    /**
     * A runtime.patch from [owner]: refused where another owner claims the bytes; otherwise
     * [operation] runs and, when it reports "true", the written ranges become the owner's claims.
     */
    suspend fun legacyWrite(owner: String, ref: SessionReference, request: JSONObject, operation: suspend () -> String): String {
        // The patch must target the current session; its ranges are claimed in the system space
        // and sized by their decoded data.
        check(sessions.currentReference() == ref) { "stale-session" }
        val writes = request.getJSONArray("writes")
        val additions = (0 until writes.length()).map { index ->
            val write = writes.getJSONObject(index)
            Claim(owner, "system", write.getLong("address"), decode(write.getString("data")).size)
        }
        // An overlapping claim of another owner stops the patch before operation runs.
        checkClaims(owner, additions)
        return legacyWriteResult(operation, additions)
    }

    private fun checkClaims(owner: String, wanted: List<Claim>) = synchronized(claims) {
        // An owner never conflicts with its own claims.
        check(claims.none { held -> held.owner != owner && wanted.any { it.overlaps(held) } }) { "memory-claimed" }
    }

    /**
     * The session mutex is held for the whole update, so recorded key states and the keys sent to
     * the core cannot interleave with another input call.
     */
    private suspend fun input(owner: String, ref: SessionReference, model: JSONObject): Any = sessions.mutex.withLock {
        val active = sessions.state.value as? SessionState.Active ?: error("session-unavailable")
        check(active.session == ref) { "stale-session" }
        val buttons = list(model, "buttons").map { it.getInt("code") to it.getBoolean("pressed") }
        // Only update.changed reaches the core; update.held is returned to the module.
        val update = sessions.keys.setModule(owner, buttons)
        sessions.performLocked { core -> update.changed.forEach { (code, pressed) -> core.key(code, pressed) } }
        JSONObject().put("held", JSONArray(update.held))
    }

    /**
     * Any byte order other than little-endian is reported as big.
     */
    private fun capabilities(c: CoreModCapabilities) = JSONObject()
        .put("memoryRead", c.memoryRead).put("memoryWrite", c.memoryWrite).put("atomicWrite", c.atomicWrite)
        .put("frameRules", c.frameRules).put("memoryObserve", c.memoryObserve)
        .put("maxRanges", c.maxRanges).put("maxBytes", c.maxBytes).put("maxFrameRules", c.maxFrameRules)
        .put("maxFrameRuleBytes", c.maxFrameRuleBytes).put("maxWatches", c.maxWatches)
        .put("maxWatchBytes", c.maxWatchBytes).put("maxWatchRanges", c.maxWatchRanges)
        .put("memorySpaces", JSONArray(c.memorySpaces.map { space ->
            JSONObject().put("id", space.id).put("addressBits", space.addressBits)
                .put("endian", if (space.byteOrder == CoreByteOrder.LITTLE_ENDIAN) "little" else "big")
                .put("regions", JSONArray(space.regions.map {
                    JSONObject().put("id", it.id).put("start", it.start).put("length", it.length)
                        .put("readable", it.readable).put("writable", it.writable)
                }))
        }))

    /**
     * An explicit endian on the value wins; otherwise a big-endian space gives big, and anything
     * else, including an unknown space, gives little.
     */
    private fun endian(c: CoreModCapabilities, v: JSONObject) = v.optString("endian",
        if (c.memorySpaces.firstOrNull { it.id == v.getString("space") }?.byteOrder == CoreByteOrder.BIG_ENDIAN) "big" else "little")

    /**
     * Reads the key as an array of objects; a missing key or a non-object item throws.
     */
    private fun list(model: JSONObject, key: String): List<JSONObject> =
        model.getJSONArray(key).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }

    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun decode(text: String) = Base64.getDecoder().decode(text)

    internal companion object {
        /** Runs [action] on the mod port of the session, which must still be [ref]. */
        suspend fun <T> withPort(sessions: SessionOwner, ref: SessionReference, action: suspend (CoreModPort) -> T): T =
            sessions.mutex.withLock {
                // Fails with session-unavailable when no session is active and with stale-session
                // when the active session differs from ref; action then runs through performLocked
                // while the mutex is still held.
                val active = sessions.state.value as? SessionState.Active ?: error("session-unavailable")
                check(active.session == ref) { "stale-session" }
                sessions.performLocked { action(it.modPort) }
            }
    }
}
