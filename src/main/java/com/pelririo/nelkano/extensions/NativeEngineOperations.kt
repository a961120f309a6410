/*
 * Handles JSON requests from extension modules for native engines. It reports capabilities, lists
 * engines for a game or system, reads the active session's options, controls and media, forwards
 * input, lists and imports resources, imports games, writes option values and selects engines.
 * Every request enters through call. It checks the grant callback, accepts at most one argument
 * object of up to 64 KiB of UTF-8, then branches on the method name. Session-scoped methods go
 * through session(), which accepts only the reference of the currently active session. State lives
 * in the registry, the session owner and the files helper, and release drops what an owner holds
 * in the last two.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.CoreRegistry
import com.pelririo.nelkano.application.SessionOwner
import com.pelririo.nelkano.application.SessionState
import com.pelririo.nelkano.application.validateNativeOption
import com.pelririo.nelkano.domain.CoreBinding
import com.pelririo.nelkano.domain.CoreDescriptor
import com.pelririo.nelkano.domain.GameDescriptor
import com.pelririo.nelkano.domain.NativeControlDescriptor
import com.pelririo.nelkano.domain.NativeOptionDescriptor
import com.pelririo.nelkano.domain.NativeResourceDescriptor
import com.pelririo.nelkano.domain.SessionReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * findGame returns null for an unknown game id. The default importGame throws
 * native-game-import-unavailable, so engines.importGame fails unless a function is supplied.
 * downloadedNative reads a system property that defaults to "true"; any other value than "true",
 * ignoring case, gives false.
 */
internal class NativeEngineOperations(
    private val registry: CoreRegistry,
    private val sessions: SessionOwner,
    private val files: NativeEngineFiles,
    private val findGame: suspend (String) -> GameDescriptor?,
    private val target: String,
    private val importGame: suspend (String, String, () -> Boolean) -> List<GameDescriptor> = { _, _, _ ->
        error("native-game-import-unavailable")
    },
    private val downloadedNative: Boolean =
        System.getProperty("nelkano.downloadedEngines", "true").toBoolean()
) {

    // Applies a single option value to the current session on behalf of the host UI.
    suspend fun configureCurrent(reference: SessionReference, id: String, value: String) {
        // Routes through call with a grant callback that always returns true. The request names a
        // session and no engineId, so the value is checked against the session's engine, applied
        // to the session and passed to files.configure.
        call(
            "nelkano.host-ui",
            "engines.configure",
            JSONArray().put(
                JSONObject().put("session", JSONObject().put("id", reference.id).put("generation", reference.generation))
                    .put("values", JSONObject().put(id, value))
            )
        ) { true }
    }

    // Throws session-unavailable when no session is active. Throws stale-session when the id or
    // generation differs; for example, a request carrying generation 3 is rejected while the
    // active session has generation 4.
    private fun session(o: JSONObject): SessionState.Active {
        val r = o.getJSONObject("session")
        val a = sessions.state.value as? SessionState.Active ?: error("session-unavailable")
        val reference = SessionReference(r.getString("id"), r.getLong("generation"))
        require(a.session == reference) { "stale-session" }
        return a
    }

    // Fails with engine-unavailable for an id the registry does not know.
    private fun engine(id: String) = registry.descriptor(id) ?: error("engine-unavailable")
    // An active session without a binding also fails with engine-unavailable.
    private fun descriptor(a: SessionState.Active) =
        engine(a.binding?.engineId ?: error("engine-unavailable"))

    // legacyKey and semantic are written only when non-null, so clients see those keys missing
    // rather than null.
    private fun jsonControl(control: NativeControlDescriptor): JSONObject =
        JSONObject().put("port", control.port).put("id", control.id).put("name", control.name)
            .put("kind", control.kind).put("min", control.min).put("max", control.max)
            .put("defaultValue", control.defaultValue)
            .apply {
                control.legacyKey?.let { put("legacyKey", it) }
                control.semantic?.let { put("semantic", it) }
            }

    // Each allowed value becomes an id/name pair, and min, max and step are left out when null.
    private fun jsonOption(option: NativeOptionDescriptor): JSONObject =
        JSONObject().put("id", option.id).put("name", option.name).put("type", option.type)
            .put("defaultValue", option.defaultValue)
            .put("values", JSONArray(option.values.map {
                JSONObject().put("id", it.id).put("name", it.name)
            }))
            .put("requiresRestart", option.requiresRestart)
            .apply {
                option.min?.let { put("min", it) }
                option.max?.let { put("max", it) }
                option.step?.let { put("step", it) }
            }

    // sha256 is included only when the descriptor has one.
    private fun jsonResource(resource: NativeResourceDescriptor): JSONObject =
        JSONObject().put("id", resource.id).put("name", resource.name).put("kind", resource.kind)
            .put("required", resource.required).put("extensions", JSONArray(resource.extensions))
            .put("maxBytes", resource.maxBytes).put("scope", resource.scope)
            .apply {
                resource.sha256?.let { put("sha256", it) }
            }

    suspend fun call(
        owner: String,
        method: String,
        args: JSONArray,
        granted: () -> Boolean
    ): Any {
        // The grant is checked before any argument is read, so a revoked module gets no answer.
        check(granted()) { "module-revoked" }
        // A call without arguments is treated as an empty object.
        require(args.length() <= 1) { "engine-arguments" }
        val o = if (args.length() == 0) JSONObject() else args.getJSONObject(0)
        // The limit applies to the serialized object's UTF-8 bytes, 64 × 1024 = 65536. Unknown
        // method names fall through to unknown-engine-operation.
        require(o.toString().toByteArray(Charsets.UTF_8).size <= 64 * 1024) { "engine-arguments-size" }
        return when (method) {
            "engines.capabilities" -> JSONObject()
                .put("supported", true)
                .put("native", true)
                .put("protocolVersion", 1)
                .put("abiVersion", 1)
                .put("targets", JSONArray(listOf(target)))
                .put("compilation", "author")
                .put("background", false)
                .put("downloadedNative", downloadedNative)
            "engines.list" -> {
                ExtensionJson.keys(o, required = emptySet(), optional = setOf("gameId", "systemId"))
                // An unknown gameId fails rather than falling back to the unfiltered list.
                val game = o.takeIf { it.has("gameId") }?.getString("gameId")?.let {
                    findGame(it) ?: error("game-not-found")
                }
                // A game's own systemId wins over a requested one, and an empty systemId counts as
                // absent.
                val system = game?.systemId ?: o.optString("systemId").takeIf { it.isNotEmpty() }
                // With a game, registry.available supplies the list. Otherwise each engine yields
                // one entry per listed system, filtered by systemId when given; for example, an
                // engine listing systems A and B gives two entries without a filter.
                val descriptors = game?.let { registry.available(it) } ?: registry.engines.flatMap { engine ->
                    engine.systems.filter { system == null || it.id == system }.map {
                        CoreDescriptor(engine.id, it.id, engine.capabilities, engine.binding, engine.name)
                    }
                }
                // Only a request with a game can mark an entry as selected.
                val selected = game?.let { registry.adapter(it)?.binding?.engineId }
                // Entries without a binding get a CoreBinding holding only the engine id, and an
                // empty name falls back to the id. playerProfile is added only when the registry's
                // engine has a matching system with a profile.
                ExtensionJson.page(descriptors.map { descriptor ->
                    val binding = descriptor.binding ?: CoreBinding(engineId = descriptor.id)
                    JSONObject()
                        .put("id", descriptor.id)
                        .put("name", descriptor.name.ifEmpty { descriptor.id })
                        .put("systemId", descriptor.systemId)
                        .put("releaseCode", binding.releaseCode)
                        .put("external", binding.external)
                        .put("selected", descriptor.id == selected)
                        .put("available", true)
                        .put("stateCompatibilityId", binding.stateCompatibilityId)
                        .put("storageCompatibilityId", binding.storageCompatibilityId)
                        .also { metadata ->
                            registry.descriptor(descriptor.id)?.systems
                                ?.firstOrNull { it.id == descriptor.systemId }?.let { system ->
                                    system.playerProfile?.let { profile ->
                                        metadata.put(
                                            "playerProfile",
                                            JSONObject().put("key", profile.key)
                                                .put("template", profile.template)
                                                .put("label", system.name)
                                                .put("inputs", JSONObject(profile.inputs))
                                        )
                                    }
                                }
                        }
                })
            }
            "engines.options" -> {
                // Returns the option schema of the session's engine together with the values
                // currently held for that session.
                val a = session(o)
                val descriptor = descriptor(a)
                JSONObject()
                    .put("options", JSONArray(descriptor.options.map(::jsonOption)))
                    .put("values", JSONObject(sessions.engineOptions(a.session)))
            }
            "engines.controls" -> {
                val a = session(o)
                val descriptor = descriptor(a)
                JSONArray(descriptor.controls.map(::jsonControl))
            }
            "engines.input" -> {
                ExtensionJson.keys(o, required = setOf("session", "port", "control", "value"))
                val a = session(o)
                // NaN and infinite values are rejected before anything is forwarded.
                val value = o.getDouble("value")
                require(value.isFinite())
                // The grant is checked again after parsing. owner is passed on, so release(owner)
                // can later drop this module's input.
                check(granted()) { "module-revoked" }
                sessions.nativeInput(a.session, owner, o.getString("port"), o.getString("control"), value)
                true
            }
            "engines.media" -> {
                val a = session(o)
                // A missing selectedContentId is written as JSON null, so the key is always
                // present.
                JSONArray(sessions.nativeMedia(a.session).map { slot ->
                    JSONObject().put("id", slot.id).put("name", slot.name)
                        .put("selectedContentId", slot.selectedContentId ?: JSONObject.NULL)
                        .put("ejectable", slot.ejectable).put("contentIds", JSONArray(slot.contentIds))
                })
            }
            "engines.resources" -> {
                ExtensionJson.keys(o, required = setOf("engineId"), optional = setOf("gameId"))
                val descriptor = engine(o.getString("engineId"))
                // An empty gameId counts as absent, while an unknown non-empty one throws
                // game-not-found.
                val game = o.optString("gameId").takeIf { it.isNotEmpty() }?.let { id ->
                    findGame(id)?.id ?: error("game-not-found")
                }
                // Resources scoped to "game" are reported unavailable without a game and without
                // asking files.
                JSONArray(descriptor.resources.map { resource ->
                    jsonResource(resource).put(
                        "available",
                        if (resource.scope == "game" && game == null) false
                        else files.available(descriptor, resource, game)
                    )
                })
            }
            "engines.importResource" -> {
                ExtensionJson.keys(o, required = setOf("engineId", "id"), optional = setOf("gameId"))
                val descriptor = engine(o.getString("engineId"))
                val game = o.optString("gameId").takeIf { it.isNotEmpty() }?.let { id ->
                    findGame(id)?.id ?: error("game-not-found")
                }
                // The grant callback is passed along so the files helper can check it during the
                // import.
                files.import(owner, descriptor, o.getString("id"), game, granted)
            }
            "engines.importGame" -> {
                ExtensionJson.keys(o, required = setOf("engineId", "systemId"))
                val descriptor = engine(o.getString("engineId"))
                val system = o.getString("systemId")
                // The requested system must be one the engine lists.
                require(descriptor.systems.any { it.id == system }) { "engine-system-mismatch" }
                // Each imported game is selected with this engine, with a grant check before each
                // one. A revocation partway through throws after earlier games were already
                // selected.
                importGame(owner, system, granted).onEach { imported ->
                    check(granted()) { "module-revoked" }
                    registry.selectGame(imported.id, descriptor.id)
                }.let { imported ->
                    JSONArray(imported.map {
                        JSONObject().put("gameId", it.id.value).put("title", it.title).put("systemId", it.systemId)
                    })
                }
            }
            "engines.configure" -> {
                ExtensionJson.keys(o, required = setOf("values"), optional = setOf("session", "engineId"))
                // Exactly one of session or engineId must be given. Both or neither fails with
                // engine-configuration-scope.
                require(o.has("session") xor o.has("engineId")) { "engine-configuration-scope" }
                val active = o.takeIf { it.has("session") }?.let(::session)
                val descriptor = active?.let(::descriptor) ?: engine(o.getString("engineId"))
                // At most 64 values are accepted.
                val values = o.getJSONObject("values").let { object_ ->
                    require(object_.length() <= 64)
                    object_.keys().asSequence().associateWith(object_::getString)
                }
                // Every value is validated before any is applied, so an unknown option id or a bad
                // value stops the request before anything is written. An id matched by more than
                // one option also counts as unknown, because singleOrNull returns null.
                values.forEach { (id, value) ->
                    val option = descriptor.options.singleOrNull { it.id == id } ?: error("engine-option-unknown")
                    validateNativeOption(option, value)
                }
                // Only session scope writes to the session, with a grant check before each value.
                active?.let { a ->
                    values.forEach { (id, value) ->
                        check(granted()) { "module-revoked" }
                        sessions.engineOption(a.session, id, value)
                    }
                }
                // Values are passed to files.configure in both scopes.
                check(granted()) { "module-revoked" }
                files.configure(descriptor, values)
                true
            }
            "engines.select" -> {
                ExtensionJson.keys(o, required = setOf("engineId"), optional = setOf("gameId", "systemId"))
                // Exactly one of gameId or systemId must be given.
                require(o.has("gameId") xor o.has("systemId")) { "engine-selection-scope" }
                // engineId must be present but may be JSON null, in which case null is passed to
                // the selection call.
                val engine = o.takeIf { !it.isNull("engineId") }?.getString("engineId")
                if (o.has("gameId")) {
                    val game = findGame(o.getString("gameId")) ?: error("game-not-found")
                    // A non-null engine must be among those available for the game.
                    require(engine == null || registry.available(game).any { it.id == engine }) {
                        "engine-system-mismatch"
                    }
                    check(granted()) { "module-revoked" }
                    registry.selectGame(game.id, engine)
                } else {
                    val system = o.getString("systemId")
                    // The system must be known. An engine passes if any engine lists that system
                    // or if it matches the system adapter's descriptor id.
                    require(registry.systems.find(system) != null) { "system-unknown" }
                    require(engine == null || registry.engines.any { e ->
                        e.id == engine && e.systems.any { it.id == system }
                    } || registry.adapter(system)?.descriptor?.id == engine) { "engine-system-mismatch" }
                    check(granted()) { "module-revoked" }
                    registry.selectSystem(system, engine)
                }
                true
            }
            else -> error("unknown-engine-operation")
        }
    }

    // Drops the owner's state in the files helper first, then its native input on the session.
    suspend fun release(owner: String) {
        files.release(owner)
        sessions.releaseNativeInput(owner)
    }
}
