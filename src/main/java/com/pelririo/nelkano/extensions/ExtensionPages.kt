/*
 * Keeps an in-memory registry of UI entries (pages, replacements, mounts and patches) keyed by
 * owner and id. Each model is validated, then stored as a copy. `start` must admit an owner before
 * `call` accepts its requests, and `release` drops everything that owner holds. Any change that
 * affects rendering bumps `renderSequence`, so callers can compare `renderRevision` values to
 * detect staleness. Each stored entry gets a fresh `sequence` revision, which `ownerFor` and
 * `authorized` use to match a rendered row back to its exact entry. Every public method
 * synchronizes on the instance.
 */
package com.pelririo.nelkano.extensions

import org.json.JSONArray
import org.json.JSONObject

/** In-memory modal pages, replacement UI, and validated retained-mode content. */
class ExtensionPages {
    /**
     * The owner text before '@' is exposed as the module id and the text after it as the author.
     * `revision` comes from `sequence` at store time.
     */
    private data class Entry(val owner: String, val kind: String, val model: JSONObject, val revision: Long)

    /**
     * Pairs a resolved view with the `targets` record current at that moment, so
     * `hasTargetRegistration` can later check whether that record is still the latest one.
     */
    data class SnapshotResolution(val value: JSONObject, val targetToken: Any?)

    /**
     * Never reused, even after removal, so re-registering the same id yields a new revision and
     * rows carrying the old revision stop matching.
     */
    private var sequence = 0L
    private var renderSequence = 0L
    private var opened: Pair<String, String>? = null
    /**
     * Insertion-ordered; overwriting an existing key keeps its original position, which decides
     * which patch `resolve` picks with `lastOrNull`.
     */
    private val entries = LinkedHashMap<Pair<String, String>, Entry>()
    private val active = linkedSetOf<String>()
    /**
     * Target name to a copy of the last base passed to `resolve` for that name.
     */
    private val targets = linkedMapOf<String, JSONObject>()

    @Synchronized fun renderRevision() = renderSequence

    /**
     * Only the first start of an owner changes the render revision; repeated starts do nothing.
     */
    @Synchronized fun start(owner: String) { if (active.add(owner)) renderSequence++ }

    /**
     * Page entries never count. `excluding` is compared with the module id (the owner text before
     * '@'), not with the full owner.
     */
    @Synchronized fun hasOverrides(excluding: Set<String> = emptySet()) = entries.values.any {
        it.kind in setOf("replace", "patch", "mount") && it.owner.substringBefore('@') !in excluding
    }

    /**
     * Needs an exact revision match and an owner that is still active, otherwise it returns null.
     */
    @Synchronized fun ownerFor(module: String, id: String, revision: Long) =
        entries.values.firstOrNull {
            it.owner.substringBefore('@') == module && it.model.getString("id") == id &&
                it.revision == revision && it.owner in active
        }?.owner

    /**
     * Bumps the render revision once if anything changed, whether that was activity, entries or
     * the open page.
     */
    @Synchronized fun release(owner: String) {
        val removedOwner = active.remove(owner)
        val removedEntries = entries.keys.removeAll { it.first == owner }
        val pageOwner = opened?.first == owner
        if (pageOwner) opened = null
        if (removedOwner || removedEntries || pageOwner) renderSequence++
    }

    /**
     * `granted` is checked on entry and again just before storing, so a false result after
     * validation discards the model instead of storing it.
     */
    @Synchronized fun call(owner: String, method: String, args: JSONArray, granted: () -> Boolean): Any {
        if (!granted() || owner !in active) throw IllegalStateException("module-revoked")
        if (method == "ui.targets") {
            require(args.length() in 0..1)
            // Returns copies, so callers cannot mutate the recorded bases.
            return ExtensionJson.page(targets.values.map { JSONObject(it.toString()) }, if (args.length() == 1) args.getJSONObject(0) else JSONObject())
        }
        // An owner can only close its own open page; the result reports whether it did.
        if (method == "ui.close") { require(args.length() == 0); return if (opened?.first == owner) { opened = null; renderSequence++; true } else false }
        if (method == "ui.remove") {
            require(args.length() == 1); val key = owner to args.getString(0)
            // Removing the open page also closes it. The result reports only whether an entry
            // existed.
            val pageOwner = opened == key; if (pageOwner) opened = null
            val existed = entries.remove(key) != null; if (existed || pageOwner) renderSequence++; return existed
        }
        if (method == "ui.open") {
            require(args.length() == 1); val key = owner to args.getString(0)
            // Only this owner's own page entries can be opened; reopening the same key leaves the
            // render revision unchanged.
            if (entries[key]?.kind != "page") throw IllegalArgumentException("ui-page-unavailable")
            if (opened != key) { opened = key; renderSequence++ }; return true
        }
        if (method !in setOf("ui.page", "ui.replace", "ui.mount", "ui.patch")) throw IllegalStateException("unknown-ui-operation")
        require(args.length() == 1)
        // Round-trips through text to make a deep copy, so later changes to the caller's object
        // cannot alter stored state.
        val model = JSONObject(args.getJSONObject(0).toString())
        val id = model.getString("id"); ExtensionJson.name(id)
        val key = owner to id
        // Both limits apply only to new keys. For example, an owner with 32 entries may still
        // update one of them but cannot add a 33rd.
        if (entries.size >= 256 && !entries.containsKey(key)) throw IllegalArgumentException("ui-registration-limit")
        if (entries.keys.count { it.first == owner } >= 32 && !entries.containsKey(key)) throw IllegalArgumentException("ui-module-registration-limit")
        // The method suffix becomes the kind, e.g. "ui.mount" gives "mount". An existing id cannot
        // change kind without being removed first.
        val kind = method.substringAfter('.')
        val existing = entries[key]
        if (existing != null && existing.kind != kind) throw IllegalArgumentException("ui-registration-kind")
        when (kind) {
            "page" -> {
                ExtensionJson.keys(model, setOf("id", "title", "content")); require(model.getString("title").length in 1..256)
                validateNode(model.getJSONObject("content"))
            }
            "mount" -> {
                ExtensionJson.keys(model, setOf("id", "target", "content"), setOf("order"))
                target(model.getString("target")); validateNode(model.getJSONObject("content"))
                // `order` must be an integral number within ±10000: 3.0 passes, but 2.5 fails
                // because 2.5 % 1 is 0.5.
                if (model.has("order")) require(model.get("order") is Number && model.getDouble("order") % 1 == 0.0 && model.getDouble("order") in -10000.0..10000.0)
            }
            "patch" -> {
                ExtensionJson.keys(model, setOf("id", "target", "changes"))
                val target = model.getString("target"); target(target)
                val changes = model.getJSONObject("changes")
                ExtensionJson.keys(changes, emptySet(), setOf("text", "label", "hidden", "enabled", "actionId")); require(changes.length() > 0)
                for (field in listOf("text", "label")) require(!changes.has(field) || (changes.get(field) is String && changes.getString(field).length <= 16384))
                for (field in listOf("hidden", "enabled")) require(!changes.has(field) || changes.get(field) is Boolean)
                if (changes.has("actionId")) ExtensionJson.name(changes.getString("actionId"))
                // Only one owner may patch a given target. That owner may hold several patches for
                // it, and `resolve` uses the last one in map order.
                if (entries.values.any { it.kind == "patch" && it.model.getString("target") == target && it.owner != owner }) throw IllegalArgumentException("ui-target-conflict")
            }
            "replace" -> {
                ExtensionJson.keys(model, setOf("id", "target", "content"), setOf("priority")); target(model.getString("target")); validateNode(model.getJSONObject("content"))
                // Same integral ±10000 rule as mount `order`.
                if (model.has("priority")) require(model.get("priority") is Number && model.getDouble("priority") % 1 == 0.0 && model.getDouble("priority") in -10000.0..10000.0)
            }
        }
        // The size cap applies to the UTF-8 bytes of the whole serialized model, after all
        // validation.
        val bytes = model.toString().toByteArray(Charsets.UTF_8); if (bytes.size > 98304) throw IllegalArgumentException("ui-content-size")
        if (!granted()) throw IllegalStateException("module-revoked")
        // Updating an existing id still draws a new revision.
        val entry = Entry(owner, kind, model, ++sequence); entries[key] = entry; renderSequence++; return row(entry)
    }

    /**
     * Null when no page is open or its entry is gone.
     */
    @Synchronized fun page() = opened?.let(entries::get)?.let(::row)
    @Synchronized fun close() { if (opened != null) { opened = null; renderSequence++ } }
    /**
     * Sorted by `order` ascending (missing counts as 0), then by owner, then by id. For example,
     * order -5 comes before an unordered mount, which comes before order 10.
     */
    @Synchronized fun mounts(target: String) = JSONArray(entries.values.filter {
        it.kind == "mount" && it.model.getString("target") == target
    }.sortedWith(compareBy({ it.model.optInt("order", 0) }, { it.owner }, { it.model.getString("id") })).map(::row))

    @Synchronized fun resolve(target: String, base: JSONObject): JSONObject {
        // A new target is only recorded while fewer than 2048 are stored, but known targets are
        // always refreshed. Each call stores a new object, so the identity token changes on every
        // resolve.
        if (targets.size < 2048 || targets.containsKey(target)) targets[target] = JSONObject().put("target", target).put("base", JSONObject(base.toString()))
        val patch = entries.values.lastOrNull { it.kind == "patch" && it.model.getString("target") == target }
        // Highest priority wins, with ties broken by owner and then id ascending. For example, two
        // priority-5 replacements owned by "a@x" and "b@y" resolve to "a@x".
        val replace = entries.values.filter { it.kind == "replace" && it.model.getString("target") == target }
            .sortedWith(compareByDescending<Entry> { it.model.optInt("priority", 0) }.thenBy { it.owner }.thenBy { it.model.getString("id") }).firstOrNull()
        val value = JSONObject(base.toString())
        patch?.let {
            val changes = it.model.getJSONObject("changes"); val names = changes.keys()
            // Patch fields overwrite base fields. When only one of text and label is given it
            // fills both, so {text:"Go"} sets text and label to "Go".
            while (names.hasNext()) { val key = names.next(); value.put(key, changes.get(key)) }
            if (changes.has("text") && !changes.has("label")) value.put("label", changes.get("text"))
            if (changes.has("label") && !changes.has("text")) value.put("text", changes.get("label"))
            value.put("extension", row(it))
        }
        // The replacement is attached as a row rather than merged; the base fields stay in place.
        replace?.let { value.put("replacement", row(it)) }
        return value
    }

    /**
     * The token is null when the target could not be recorded because of the 2048 cap.
     */
    @Synchronized internal fun resolveSnapshot(target: String, base: JSONObject) =
        SnapshotResolution(resolve(target, base), targets[target])

    /**
     * Uses identity comparison, so it holds only until the next `resolve` of the same target
     * replaces the record.
     */
    @Synchronized internal fun hasTargetRegistration(target: String, token: Any?) = targets[target] === token

    /**
     * Unlike `ownerFor`, this does not require the owner to be active. Patches authorize only
     * their own `actionId`; other kinds search their content tree.
     */
    @Synchronized fun authorized(module: String, id: String, revision: Long, action: String): Boolean {
        val entry = entries.values.firstOrNull { it.owner.substringBefore('@') == module && it.model.getString("id") == id && it.revision == revision }
            ?: return false
        return if (entry.kind == "patch") entry.model.getJSONObject("changes").optString("actionId") == action
        else authorizedContains(action, entry.model.getJSONObject("content"))
    }

    /**
     * A depth-first search through `children` that stops at the first match.
     */
    private fun authorizedContains(action: String, node: JSONObject): Boolean {
        if (node.optString("actionId") == action) return true
        val children = node.optJSONArray("children") ?: return false
        for (index in 0 until children.length()) if (authorizedContains(action, children.getJSONObject(index))) return true
        return false
    }

    /**
     * Returns a copy of the model with the module id, author, revision and kind added on top.
     */
    private fun row(value: Entry) = JSONObject(value.model.toString())
        .put("moduleId", value.owner.substringBefore('@')).put("author", value.owner.substringAfter('@'))
        .put("revision", value.revision).put("kind", value.kind)

    /**
     * A target is 1 to 256 characters drawn from letters, digits and . _ : / -.
     */
    private fun target(value: String) { if (value.length !in 1..256 || !Regex("[a-zA-Z0-9._:/-]+").matches(value)) throw IllegalArgumentException("invalid-ui-target") }

    /**
     * The node count and the id set are shared across the whole tree. The root has depth 0, so at
     * most 17 levels and 512 nodes pass.
     */
    private fun validateNode(root: JSONObject) {
        var count = 0; val ids = linkedSetOf<String>()
        fun node(value: JSONObject, depth: Int, parentKind: String?) {
            if (depth > 16 || ++count > 512) throw IllegalArgumentException("ui-node-limit")
            ExtensionJson.keys(value, setOf("id", "kind"), setOf("text", "label", "value", "actionId", "payload", "children", "options", "resource", "style", "checked", "enabled", "placeholder", "multiline", "placement"))
            val id = value.getString("id"); ExtensionJson.name(id); if (!ids.add(id)) throw IllegalArgumentException("ui-node-duplicate")
            val kind = value.getString("kind")
            if (kind !in setOf("column", "list", "row", "box", "text", "button", "field", "toggle", "select", "tabs", "modal", "image", "spacer", "divider", "canvas", "rect", "circle", "line")) throw IllegalArgumentException("ui-node-kind")
            // `placement` is allowed only as "footer" on a direct child of a modal node.
            if (value.has("placement") && (parentKind != "modal" || value.get("placement") != "footer")) throw IllegalArgumentException("invalid-ui-placement")
            for (field in listOf("text", "label", "placeholder")) require(!value.has(field) || (value.get(field) is String && value.getString(field).length <= 16384))
            for (field in listOf("enabled", "checked", "multiline")) require(!value.has(field) || value.get(field) is Boolean)
            // `value` must be a string, a boolean or a finite number.
            require(!value.has("value") || value.get("value") is String || value.get("value") is Boolean || (value.get("value") is Number && value.getDouble("value").isFinite()))
            require(!value.has("payload") || value.get("payload") is JSONObject)
            require(!value.has("style") || value.get("style") is JSONObject)
            require(!value.has("options") || value.get("options") is JSONArray)
            require(!value.has("children") || value.get("children") is JSONArray)
            if (value.has("actionId")) ExtensionJson.name(value.getString("actionId"))
            if (value.has("resource")) {
                val resource = value.getString("resource")
                // Three forms are accepted: "file:" names, "standard:" names, or relative .png
                // paths. For example, "icons/a.png" passes, while "icons//a.png" and "../a.png"
                // fail the segment check.
                if (!(
                    resource.length <= 256 && (
                        Regex("file:[a-zA-Z0-9][a-zA-Z0-9._-]{0,127}").matches(resource) ||
                            Regex("standard:[a-z0-9.-]+").matches(resource) ||
                            (Regex("[a-zA-Z0-9_./-]+[.]png").matches(resource) &&
                                resource.split('/').none { it in setOf("", ".", "..") })
                        )
                )) throw IllegalArgumentException("invalid-ui-resource")
            }
            // Colours must be 6- or 8-digit hex with '#'; every other style field must be a finite
            // number from 0 to 4096.
            value.optJSONObject("style")?.let { style ->
                ExtensionJson.keys(
                    style,
                    emptySet(),
                    setOf("width", "height", "padding", "spacing", "x", "y", "radius", "color", "background")
                )
                val fields = style.keys()
                while (fields.hasNext()) {
                    val field = fields.next()
                    if (field in setOf("color", "background")) {
                        require(
                            style.get(field) is String && Regex("#[a-fA-F0-9]{6}([a-fA-F0-9]{2})?")
                                .matches(style.getString(field))
                        )
                    } else {
                        require(
                            style.get(field) is Number && style.getDouble(field).isFinite() &&
                                style.getDouble(field) in 0.0..4096.0
                        )
                    }
                }
            }
            value.optJSONArray("options")?.let {
                // At most 256 options, each with a unique id of 1 to 128 characters and a label of
                // 1 to 256 characters.
                require(it.length() <= 256); val option = linkedSetOf<String>()
                for (index in 0 until it.length()) {
                    val item = it.getJSONObject(index)
                    ExtensionJson.keys(item, setOf("id", "label"))
                    require(item.getString("id").length in 1..128 && option.add(item.getString("id")))
                    require(item.getString("label").length in 1..256)
                }
            }
            value.optJSONArray("children")?.let {
                // Passes this node's kind down to its children so the footer `placement` rule can
                // check the parent.
                for (index in 0 until it.length()) node(it.getJSONObject(index), depth + 1, value.getString("kind"))
            }
        }
        node(root, 0, null)
    }
}
