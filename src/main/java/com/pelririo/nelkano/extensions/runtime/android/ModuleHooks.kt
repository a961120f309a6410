/*
 * Tracks which extension packages are running and which hooks they provide and consume, and checks
 * manifests and hook data against a small JSON-schema subset. The companion functions hold no
 * state: validate checks a manifest's shape, order sorts packages so that required providers come
 * first, compatible compares x.y.z versions, and accepts checks a value against a declared schema.
 * The instance methods share the active packages and the contributions under the object's monitor.
 * start checks required dependencies only against packages already active, so providers must be
 * started before the packages that need them. start, stop and any changed contribution increment
 * revision, which readers can poll.
 */
package com.pelririo.nelkano.extensions.runtime.android

import com.pelririo.nelkano.extensions.ExtensionJson
import org.json.JSONArray
import org.json.JSONObject

internal class ModuleHooks {
    /**
     * Volatile so unlocked readers see the latest value; it is only written inside synchronized
     * methods.
     */
    @Volatile var revision: Long = 0
        private set
    /**
     * Keyed by package id.
     */
    private val active = linkedMapOf<String, VerifiedPackage>()
    /**
     * Keyed by "module:provider:hook:key"; each row holds moduleId, author, provider, hook, id and
     * value.
     */
    private val contributions = linkedMapOf<String, JSONObject>()

    companion object {
        private val name = Regex("[a-z][a-z0-9.-]{0,127}")
        private val version = Regex("[0-9]+[.][0-9]+[.][0-9]+")

        // A missing key gives an empty list; an element that is not an object makes getJSONObject
        // throw.
        fun items(m: JSONObject, key: String): List<JSONObject> {
            val array = m.optJSONArray(key) ?: JSONArray()
            return (0 until array.length()).map { array.getJSONObject(it) }
        }

        // Fails by throwing from require or from org.json getters; "dependencies" must be present
        // and an array, while "provides" and "consumes" may be absent.
        fun validate(m: JSONObject) {
            require(m.get("dependencies") is JSONArray)
            listOf("provides", "consumes").forEach { require(!m.has(it) || m.get(it) is JSONArray) }
            val p = items(m, "provides"); val c = items(m, "consumes"); val d = items(m, "dependencies")
            require(p.size <= 16 && c.size <= 32 && d.size <= 32)
            require(p.map { it.getString("name") }.distinct().size == p.size)
            require(d.map { it.getString("id") }.distinct().size == d.size)
            p.forEach {
                require(name.matches(it.getString("name")) && version.matches(it.getString("version")))
                listOf("contribution", "input", "output").forEach { k -> schema(it.getJSONObject(k)) }
            }
            c.forEach {
                require(name.matches(it.getString("provider")) && name.matches(it.getString("hook")))
                require(version.matches(it.getString("version")) && it.get("optional") is Boolean)
                val a = it.optString("author")
                // When an author pin is given, it must be exactly 64 lowercase hex characters.
                require(a.isEmpty() || Regex("[0-9a-f]{64}").matches(a))
            }
            d.forEach {
                require(name.matches(it.getString("id")) && version.matches(it.getString("version")))
                // A package may not depend on its own id.
                require(it.get("optional") is Boolean && it.getString("id") != m.getString("id"))
                val a = it.optString("author")
                require(a.isEmpty() || Regex("[0-9a-f]{64}").matches(a))
            }
            // Each provider:hook pair may be consumed only once.
            require(c.map { "${it.getString("provider")}:${it.getString("hook")}" }.distinct().size == c.size)
        }

        // Schemas may nest at most 8 levels, and any key outside the listed six is rejected.
        fun schema(s: JSONObject, depth: Int = 0) {
            require(depth <= 8 && s.keys().asSequence().all {
                it in setOf("type", "properties", "required", "items", "enum", "additionalProperties")
            }) { "invalid-hook-schema" }
            require(s.getString("type") in setOf("object", "array", "string", "number", "integer", "boolean", "null"))
            s.optJSONObject("properties")?.let {
                require(it.length() <= 32); it.keys().forEach { k -> schema(it.getJSONObject(k), depth + 1) }
            }
            s.optJSONObject("items")?.let { schema(it, depth + 1) }
            s.optJSONArray("required")?.let { r ->
                repeat(r.length()) { require(s.optJSONObject("properties")?.has(r.getString(it)) == true) }
            }
            s.opt("additionalProperties").let { require(it == null || it is Boolean) }
            s.optJSONArray("enum")?.let { require(it.length() in 1..64) }
        }

        /** Same major version, and at least the requested minor and patch. */
        fun compatible(actual: String, requested: String): Boolean {
            // Non-numeric parts become -1 and make the check fail. For example, ("1.4.0", "1.2.9")
            // is true because 4 > 2, and ("2.0.0", "1.9.9") is false because the majors differ.
            val a = actual.split('.').map { it.toIntOrNull() ?: -1 }
            val r = requested.split('.').map { it.toIntOrNull() ?: -1 }
            if (a.size != 3 || r.size != 3 || a.any { it < 0 } || r.any { it < 0 }) return false
            return a[0] == r[0] && (a[1] > r[1] || a[1] == r[1] && a[2] >= r[2])
        }

        // Ids of non-optional dependencies, followed by providers of non-optional consumes; the
        // same id can appear twice.
        fun required(m: JSONObject) =
            items(m, "dependencies").filterNot { it.getBoolean("optional") }.map { it.getString("id") } +
                items(m, "consumes").filterNot { it.getBoolean("optional") }.map { it.getString("provider") }

        // Depth-first topological sort. busy holds the current path, so reaching an id already on
        // it throws dependency-cycle. Requirements not in the given collection are skipped.
        fun order(packages: Collection<VerifiedPackage>, preferred: List<String> = emptyList()): List<VerifiedPackage> {
            val map = packages.associateBy { it.id }
            val done = linkedSetOf<String>(); val busy = linkedSetOf<String>(); val out = mutableListOf<VerifiedPackage>()
            fun visit(id: String) {
                if (id in done) return
                require(busy.add(id)) { "dependency-cycle" }
                map[id]?.let { pkg -> required(pkg.manifest).filter { map.containsKey(it) }.forEach(::visit); out.add(pkg) }
                busy.remove(id); done.add(id)
            }
            // Roots are visited in preferred order and then alphabetically: with ids a, b, c and
            // preferred ["b"], the roots are b, a, c.
            map.keys.sortedWith(compareBy<String> { preferred.indexOf(it).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE }.thenBy { it }).forEach(::visit)
            return out
        }

        // An integer may be a whole-valued double, so 3.0 passes and 3.5 fails; a Kotlin null is
        // matched against enum entries as JSONObject.NULL.
        fun accepts(s: JSONObject, v: Any?, depth: Int = 0) {
            require(depth <= 8) { "hook-data-depth" }
            require(when (s.getString("type")) {
                "object" -> v is JSONObject; "array" -> v is JSONArray; "string" -> v is String && v.length <= 32768
                "number" -> v is Number; "integer" -> v is Number && v.toDouble() % 1.0 == 0.0
                "boolean" -> v is Boolean; "null" -> v == null || v == JSONObject.NULL; else -> false
            }) { "hook-data-type" }
            s.optJSONArray("enum")?.let { e -> require((0 until e.length()).any { ExtensionJson.same(e.get(it), v ?: JSONObject.NULL) }) { "hook-data-enum" } }
            if (v is JSONObject) {
                require(v.length() <= 64); val p = s.optJSONObject("properties") ?: JSONObject()
                s.optJSONArray("required")?.let { r -> repeat(r.length()) { require(v.has(r.getString(it))) { "hook-data-required" } } }
                // A key with no declared property is rejected only if additionalProperties is
                // explicitly false.
                for (k in v.keys()) if (p.has(k)) accepts(p.getJSONObject(k), v.get(k), depth + 1)
                else require(s.optBoolean("additionalProperties", true)) { "hook-data-property" }
            }
            // Arrays may have at most 256 elements, and each element is checked against items if
            // it is present.
            if (v is JSONArray) { require(v.length() <= 256); s.optJSONObject("items")?.let { i -> repeat(v.length()) { accepts(i, v.get(it), depth + 1) } } }
        }
    }

    /**
     * The package is added first so that available finds it as the consumer. On any failure it is
     * removed and the error is rethrown.
     */
    @Synchronized fun start(pkg: VerifiedPackage) {
        active[pkg.id] = pkg
        try {
            items(pkg.manifest, "dependencies").filterNot { it.getBoolean("optional") }.forEach {
                val p = active[it.getString("id")] ?: error("required-provider-unavailable")
                require(compatible(p.manifest.getString("version"), it.getString("version")) &&
                    (it.optString("author").isEmpty() || it.getString("author") == p.author)) { "dependency-version-or-author" }
            }
            items(pkg.manifest, "consumes").filterNot { it.getBoolean("optional") }.forEach {
                // Called only for its checks; the returned hook entry is ignored.
                available(pkg.id, it.getString("provider"), it.getString("hook"))
            }
        } catch (e: Throwable) {
            active.remove(pkg.id)
            throw e
        }
        revision++
    }

    /**
     * Drops the contributions the module made and those made to its own hooks; revision is bumped
     * even if the id was not active.
     */
    @Synchronized fun stop(id: String) {
        active.remove(id)
        contributions.entries.removeAll { it.value.getString("moduleId") == id || it.value.getString("provider") == id }
        revision++
    }

    /**
     * Active packages that list id as a non-optional dependency or provider.
     */
    @Synchronized fun dependants(id: String): List<String> =
        active.values.filter { id in required(it.manifest) }.map { it.id }

    /**
     * Checks in order: the consumer is active, the consumer declares the hook, the provider is
     * active, any author pin matches, the provider declares the hook, and the versions are
     * compatible. The first check that fails throws.
     */
    @Synchronized fun available(consumer: String, provider: String, hook: String): JSONObject {
        val c = active[consumer] ?: error("consumer-unavailable")
        val consume = items(c.manifest, "consumes").find { it.getString("provider") == provider && it.getString("hook") == hook }
            ?: error("hook-not-declared")
        val p = active[provider] ?: error("provider-unavailable")
        require(consume.optString("author").isEmpty() || consume.getString("author") == p.author) { "provider-author-mismatch" }
        val h = items(p.manifest, "provides").find { it.getString("name") == hook } ?: error("hook-unavailable")
        require(compatible(h.getString("version"), consume.getString("version"))) { "hook-version-mismatch" }
        return h
    }

    @Synchronized fun contribute(id: String, provider: String, hook: String, key: String, value: Any): Boolean {
        // The key must be name-shaped, and the value must satisfy the hook's contribution schema.
        require(name.matches(key)); val contract = available(id, provider, hook)
        val declared = contract.getJSONObject("contribution"); accepts(declared, value)
        // At most 256 rows in total; once that limit is reached, only existing keys can be
        // replaced.
        require(contributions.size < 256 || "$id:$provider:$hook:$key" in contributions)
        val cid = "$id:$provider:$hook:$key"; val old = contributions[cid]?.get("value")?.toString()
        // Values are compared by their JSON text; an unchanged value returns without bumping
        // revision.
        if (old == value.toString()) return true
        contributions[cid] = JSONObject().put("moduleId", id).put("author", active.getValue(id).author)
            .put("provider", provider).put("hook", hook).put("id", key).put("value", value)
        revision++; return true
    }

    @Synchronized fun list(id: String, provider: String, hook: String): JSONArray {
        // A provider may list its own hook without declaring that it consumes it.
        if (id == provider) require(active[id]?.let { p -> items(p.manifest, "provides").any { it.getString("name") == hook } } == true)
        else available(id, provider, hook)
        val rows = contributions.values.filter { it.getString("provider") == provider && it.getString("hook") == hook }
            .sortedBy { it.getString("moduleId") + ":" + it.getString("id") }
        // Rows are sorted by module and key, and each is rebuilt from its text so callers receive
        // copies.
        return JSONArray(rows.map { JSONObject(it.toString()) })
    }

    /** Returns copies of the hook and contribution metadata for one provider-module contribution. */
    @Synchronized fun contributor(provider: String, hook: String, module: String, key: String): Pair<JSONObject, JSONObject> {
        val p = active[provider] ?: error("provider-unavailable")
        val contract = items(p.manifest, "provides").find { it.getString("name") == hook } ?: error("hook-unavailable")
        val row = contributions.values.find {
            it.getString("provider") == provider && it.getString("hook") == hook && it.getString("moduleId") == module && it.getString("id") == key
        } ?: error("contributor-unavailable")
        // The contributing module must still be active with the same author that was recorded.
        require(active[module]?.author == row.getString("author"))
        return JSONObject(contract.toString()) to JSONObject(row.toString())
    }

    /**
     * An owner may always use its own assets. Another requester may use one only if the owner
     * contributed to one of the requester's hooks a value object whose icon equals path.
     */
    @Synchronized fun assetAllowed(requester: String, owner: String, path: String): Boolean =
        requester == owner || contributions.values.any {
            it.getString("provider") == requester && it.getString("moduleId") == owner && it.optJSONObject("value")?.optString("icon") == path
        }

    /**
     * Unknown ids give an empty array; each consume is reported with whether available succeeded,
     * and errors are caught per entry.
     */
    @Synchronized fun status(id: String): JSONArray {
        val p = active[id] ?: return JSONArray()
        return JSONArray(items(p.manifest, "consumes").map {
            JSONObject().put("provider", it.getString("provider")).put("hook", it.getString("hook"))
                .put("available", runCatching { available(id, it.getString("provider"), it.getString("hook")) }.isSuccess)
        })
    }
}
