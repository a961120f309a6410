/*
 * Serves an extension module's entity storage. Each call runs inside store.transaction for the
 * owner against one JSON state that holds "definitions", "records" and a state-wide "revision"
 * counter, then dispatches on the method name to list, define, read, query, batch-write or migrate
 * entity types. Writes in transact and migrate go to a deep copy, which validateAll checks as a
 * whole and replace then copies into the live state, so a rejected batch leaves the live state
 * unchanged. Every record revision comes from the one shared counter, which the expectedRevision
 * checks compare against. Queries share a per-owner cache of field indexes keyed by revision,
 * guarded by synchronized and cleared by release.
 */
package com.pelririo.nelkano.extensions

import org.json.JSONArray
import org.json.JSONObject

internal class ExtensionEntities(private val store: ExtensionEntityStore) {
    fun call(owner: String, method: String, args: JSONArray, granted: () -> Boolean): Any =
        store.transaction(owner) { state ->
            if (!granted()) throw IllegalStateException("module-revoked")
            val result = when (method) {
                "entities.types" -> {
                    require(args.length() in 0..1)
                    // Type names are sorted so that paging over the listing is stable, and each
                    // definition is copied so the page holds no reference into the live state.
                    val all = definitions(state).keys().asSequence().sorted()
                        .map { JSONObject(definition(state, it).toString()) }
                        .toList()
                    // The optional single argument carries the paging options; without it an empty
                    // object is passed.
                    ExtensionJson.page(all, if (args.length() == 1) args.getJSONObject(0) else JSONObject())
                }
                "entities.define" -> {
                    require(args.length() == 1)
                    val next = JSONObject(args.getJSONObject(0).toString())
                    validateDefinition(next)
                    val name = next.getString("name")
                    val current = definitions(state).optJSONObject(name)
                    // Redefining an existing name succeeds only when the definition is identical
                    // per ExtensionJson.same, and the revision counter is then left alone. Any
                    // change has to go through entities.migrate.
                    if (current != null) {
                        if (!ExtensionJson.same(current, next)) throw IllegalArgumentException("entity-migration-required")
                    } else {
                        // The count is checked before insertion, so a 65th distinct type name
                        // fails.
                        if (definitions(state).length() >= 64) throw IllegalArgumentException("entity-type-limit")
                        definitions(state).put(name, next)
                        // A new type bumps the shared revision, which also makes cached indexes
                        // keyed by the old value unreachable.
                        revision(state)
                    }
                    JSONObject(next.toString())
                }
                "entities.get" -> {
                    require(args.length() == 2)
                    // definition throws entity-type-unavailable for an unknown type before the id
                    // format is checked.
                    val type = args.getString(0); definition(state, type); val rowId = args.getString(1); id(rowId)
                    // A missing row yields JSONObject.NULL rather than an exception.
                    rows(state, type).optJSONObject(rowId)?.let { JSONObject(it.toString()) } ?: JSONObject.NULL
                }
                "entities.query" -> {
                    require(args.length() == 2)
                    val type = args.getString(0); val def = definition(state, type)
                    val query = args.getJSONObject(1)
                    exact(query, emptySet(), setOf("where", "orderBy", "direction", "offset", "limit"))
                    // Each filter value must be accepted by its field's own property schema, and a
                    // field absent from properties fails with entity-field-unavailable.
                    if (query.has("where") && query.get("where") !is JSONObject) throw IllegalArgumentException("invalid-entity-query")
                    val where = query.optJSONObject("where") ?: JSONObject()
                    require(where.length() <= 16)
                    val props = def.getJSONObject("schema").optJSONObject("properties") ?: JSONObject()
                    where.keys().forEach {
                        require(props.has(it)) { "entity-field-unavailable" }; ExtensionJson.accepts(props.getJSONObject(it), where.get(it))
                    }
                    val order = query.optString("orderBy", "")
                    if (order != "") {
                        // Ordering is allowed only on scalar-typed properties, which the
                        // comparator below can order as numbers or strings.
                        require(props.has(order) && props.getJSONObject(order).getString("type") in
                            setOf("string", "number", "integer", "boolean")) { "invalid-entity-order" }
                    }
                    val direction = query.optString("direction", "")
                    require(direction in setOf("", "desc"))
                    val offset = integerField(query, "offset", 0)
                    val limit = integerField(query, "limit", 32)
                    require(limit in 1..128)
                    val declaredIndexes = def.optJSONArray("indexes") ?: JSONArray()
                    val indexed = (0 until declaredIndexes.length()).map { declaredIndexes.getString(it) }.toSet()
                    // Only where fields that the type declares in indexes narrow the candidate
                    // set; the other fields are checked by scanning the candidates.
                    val exactIndexes = where.keys().asSequence()
                        .filter { indexed.contains(it) }
                        .associateWith { indexValue(where.get(it)) }
                    // The store is asked first. When it returns null, the in-memory index for each
                    // indexed field is looked up and the id sets are intersected: tag→{a,b,c} and
                    // status→{b,c,d} leave {b,c}. With no indexed field in where the list is
                    // empty, reduceOrNull gives null, and every row of the type becomes a
                    // candidate.
                    val candidates = store.indexedCandidates(owner, type, exactIndexes)
                        ?: exactIndexes.map { (field, value) -> index(owner, state, type, field)[value].orEmpty() }
                            .reduceOrNull { acc, set -> acc.intersect(set) }
                    val rowIds = candidates?.asSequence() ?: rows(state, type).keys().asSequence()
                    val rowsList = rowIds
                        .map { rows(state, type).getJSONObject(it) }
                        .filter { row -> where.keys().asSequence().all { row.getJSONObject("data").has(it) && ExtensionJson.same(row.getJSONObject("data").get(it), where.get(it)) } }
                        .toList()
                    // Without orderBy, rows sort by id. Two numbers compare as doubles, so 2 sorts
                    // before 10. Any other pair, including a number against a string, compares by
                    // toString, and a missing field counts as the empty string, so it sorts first
                    // in ascending order. Equal keys fall back to id, and desc negates the final
                    // result, so ids also run descending.
                    val comparator = Comparator<JSONObject> { a, b ->
                        val left = if (order == "") a.getString("id") else a.getJSONObject("data").opt(order)
                        val right = if (order == "") b.getString("id") else b.getJSONObject("data").opt(order)
                        val base = when {
                            left is Number && right is Number -> left.toDouble().compareTo(right.toDouble())
                            else -> (left?.toString() ?: "").compareTo(right?.toString() ?: "")
                        }
                        val tiebreak = if (base == 0) a.getString("id").compareTo(b.getString("id")) else base
                        if (direction == "desc") -tiebreak else tiebreak
                    }
                    val sorted = rowsList.sortedWith(comparator)
                    // An offset equal to the match count is allowed and returns an empty page;
                    // only an offset past the end fails.
                    if (offset > sorted.size) throw IllegalArgumentException("entity-page-offset")
                    // The byte budget is cumulative and never reset. Once one row pushes the
                    // running total past 96 KiB, that row and every later row in the window are
                    // left out, even small ones. Example: rows of 40, 40 and 30 KiB keep the first
                    // two (80) and drop the third (110).
                    var encodedSize = 0
                    val page = JSONArray()
                    sorted.drop(offset).take(limit).forEach { row ->
                        val size = row.toString().toByteArray(Charsets.UTF_8).size
                        encodedSize += size
                        if (encodedSize <= 96 * 1024) page.put(JSONObject(row.toString()))
                    }
                    // hasMore counts the rows actually placed on the page, so a page cut short by
                    // the byte budget still reports hasMore. The next page starts at offset plus
                    // the number of returned records.
                    JSONObject().put("records", page).put("offset", offset).put("matchCount", sorted.size)
                        .put("hasMore", offset + page.length() < sorted.size).put("revision", state.optLong("revision", 0))
                }
                "entities.transact" -> {
                    require(args.length() == 1)
                    val operations = args.getJSONArray(0); require(operations.length() in 1..128) { "entity-batch-limit" }
                    // Operations run against a deep copy made by a toString round trip; the live
                    // state is touched only by replace, after every check passes.
                    val candidate = JSONObject(state.toString())
                    val records = JSONArray(); val targets = mutableSetOf<Pair<String, String>>()
                    var conflictAt = -1
                    for (i in 0 until operations.length()) {
                        val item = operations.getJSONObject(i); val operation = item.getString("operation")
                        require(operation in setOf("put", "delete")) { "invalid-entity-operation" }
                        // The data key is accepted only on put.
                        ExtensionJson.keys(item, setOf("operation", "type", "id", "expectedRevision") + if (operation == "put") setOf("data") else emptySet())
                        val type = item.getString("type"); definition(candidate, type)
                        val rowId = item.getString("id"); id(rowId)
                        // Each type and id pair may be written once per batch, so expectedRevision
                        // always refers to the row as it stood before the batch.
                        require(targets.add(type to rowId)) { "entity-duplicate-write" }
                        val expected = item.get("expectedRevision")
                        // The value must be an integral number from 0 to 2^53 − 1, the largest
                        // integer a double holds exactly. A missing row's revision counts as 0, so
                        // 0 expects the row not to exist.
                        require(expected is Number && expected.toDouble() % 1.0 == 0.0 && expected.toDouble() in 0.0..9_007_199_254_740_991.0) { "invalid-entity-revision" }
                        val existing = rows(candidate, type).optJSONObject(rowId)
                        // Only the first mismatch is recorded. The loop carries on, so later
                        // operations are still validated, and a malformed later item throws
                        // instead of returning the conflict.
                        if ((existing?.getLong("revision") ?: 0L) != expected.toLong() && conflictAt < 0) conflictAt = i
                        if (operation == "put") {
                            // Each put and each delete takes its own value from the shared
                            // counter. Example: at revision 10, a put followed by a delete get 11
                            // and 12, and the state ends at 12.
                            val record = JSONObject().put("type", type).put("id", rowId).put("revision", revision(candidate))
                                .put("data", JSONObject(item.getJSONObject("data").toString()))
                            rows(candidate, type).put(rowId, record); records.put(record)
                        } else {
                            // Deleting an absent row with expectedRevision 0 passes and still
                            // reports a deleted record.
                            rows(candidate, type).remove(rowId)
                            records.put(JSONObject().put("type", type).put("id", rowId).put("revision", revision(candidate)).put("deleted", true))
                        }
                    }
                    // A conflict returns applied false with the index and discards the copy, so
                    // the live revision does not advance.
                    if (conflictAt >= 0) JSONObject().put("applied", false).put("conflictIndex", conflictAt)
                    else {
                        // Schema, size and reference checks run on the finished copy, so a batch
                        // may put a referencing row before the row it points at.
                        validateAll(candidate)
                        require(records.toString().toByteArray(Charsets.UTF_8).size <= 96 * 1024) { "entity-response-size" }
                        if (!granted()) throw IllegalStateException("module-revoked")
                        replace(state, candidate)
                        JSONObject().put("applied", true).put("revision", state.getLong("revision")).put("records", records)
                    }
                }
                "entities.migrate" -> {
                    require(args.length() == 1)
                    val request = args.getJSONObject(0)
                    ExtensionJson.keys(request, setOf("name", "fromVersion", "definition", "updates"))
                    val name = request.getString("name")
                    val current = definition(state, name)
                    // The request must name the version that is currently stored.
                    require(current.getString("version") == request.getString("fromVersion")) { "entity-migration-version" }
                    val next = request.getJSONObject("definition"); validateDefinition(next)
                    require(next.getString("name") == name) { "entity-migration-type" }
                    // Versions are split on dots and compared part by part, and the first
                    // differing pair must increase: 1.2.9 to 1.3.0 stops at 3 against 2 and
                    // passes. zip stops at the shorter list, so 1.2 to 1.2.1 finds no difference
                    // and fails with entity-migration-version.
                    val from = current.getString("version").split('.').map { it.toInt() }
                    val to = next.getString("version").split('.').map { it.toInt() }
                    val ordered = to.zip(from).firstOrNull { it.first != it.second }
                    require(ordered != null && ordered.first > ordered.second) { "entity-migration-version" }
                    val updates = request.getJSONArray("updates"); require(updates.length() <= 128) { "entity-batch-limit" }
                    val candidate = JSONObject(state.toString()); val ids = mutableSetOf<String>()
                    for (i in 0 until updates.length()) {
                        val update = updates.getJSONObject(i); ExtensionJson.keys(update, setOf("id", "expectedRevision", "data"))
                        val rowId = update.getString("id"); id(rowId); require(ids.add(rowId))
                        // getJSONObject throws for an unknown id, so migrate can only rewrite rows
                        // that already exist.
                        val row = rows(candidate, name).getJSONObject(rowId)
                        val expected = update.get("expectedRevision")
                        require(expected is Number && expected.toDouble() % 1.0 == 0.0 && expected.toDouble() in 0.0..9_007_199_254_740_991.0) { "invalid-entity-revision" }
                        // Unlike transact, a revision mismatch here aborts the whole migration
                        // with an exception instead of returning a conflict index.
                        if (row.getLong("revision") != expected.toLong()) throw IllegalArgumentException("entity-migration-conflict")
                        row.put("data", JSONObject(update.getJSONObject("data").toString())).put("revision", revision(candidate))
                    }
                    // The new definition is installed after the updates and takes one more
                    // revision. validateAll then checks every row, so rows not listed in updates
                    // must already fit the new schema.
                    definitions(candidate).put(name, JSONObject(next.toString())); revision(candidate)
                    validateAll(candidate)
                    if (!granted()) throw IllegalStateException("module-revoked")
                    replace(state, candidate)
                    JSONObject().put("applied", true).put("version", next.getString("version"))
                }
                else -> throw IllegalStateException("unknown-entity-operation")
            }
            if (!granted()) throw IllegalStateException("module-revoked")
            result
        }

    // Indexes are keyed by the state revision, so a committed write never reuses an outdated index.
    private fun index(owner: String, state: JSONObject, type: String, field: String): Map<String, Set<String>> {
        // All cache access happens under this lock, including building a missing index, so
        // concurrent builds run one at a time.
        synchronized(indexes) {
            val key = IndexKey(owner, type, field, state.optLong("revision", 0))
            indexes[key]?.let { return it }
            // Keep one current index per field.
            indexes.keys.removeAll { it.owner == owner && it.type == type && it.field == field }
            // Bound the cache by evicting the oldest index.
            if (indexes.size >= 8) indexes.remove(indexes.keys.first())
            return linkedMapOf<String, MutableSet<String>>().also { result ->
                rows(state, type).keys().forEach { id ->
                    val data = rows(state, type).getJSONObject(id).getJSONObject("data")
                    // Rows without the field are left out of the index.
                    if (data.has(field)) {
                        // Buckets map indexValue text to the ids of matching rows.
                        result.getOrPut(indexValue(data.get(field))) { linkedSetOf() }.add(id)
                    }
                }
            }.also { indexes[key] = it }
        }
    }

    private fun indexValue(value: Any): String = if (value is Number) {
        value.toDouble().toString()
    } else "${value::class.java.name}:$value"

    /**
     * Data-class equality makes owner, type, field and revision together identify one cached
     * index.
     */
    private data class IndexKey(
        val owner: String,
        val type: String,
        val field: String,
        val revision: Long
    )

    /**
     * Drops every cached index for the owner; the stored state is not touched.
     */
    fun release(owner: String) {
        synchronized(indexes) { indexes.keys.removeAll { it.owner == owner } }
    }

    /**
     * Insertion order lets index evict the oldest entry first.
     */
    private val indexes = linkedMapOf<IndexKey, Map<String, Set<String>>>()

    /**
     * A missing key gives the fallback. A present value must be an integral number from 0 to
     * 10000, so 2.0 is read as 2, while 2.5 or a string fails.
     */
    private fun integerField(json: JSONObject, key: String, fallback: Int): Int {
        if (!json.has(key)) return fallback
        val value = json.get(key)
        require(value is Number && value.toDouble() % 1.0 == 0.0 && value.toDouble() in 0.0..10_000.0)
        return value.toInt()
    }
    /**
     * Ids are 1 to 128 letters, digits, underscores or hyphens.
     */
    private fun id(value: String) { require(value.matches(Regex("[a-zA-Z0-9_-]{1,128}"))) { "invalid-entity-id" } }
    private fun exact(json: JSONObject, required: Set<String>, optional: Set<String>) =
        ExtensionJson.keys(json, required, optional)
    /**
     * These accessors create missing containers in place, so even a read such as entities.get can
     * add an empty records object or per-type table to the state passed in.
     */
    private fun definitions(state: JSONObject) = state.optJSONObject("definitions") ?: JSONObject().also { state.put("definitions", it) }
    private fun records(state: JSONObject) = state.optJSONObject("records") ?: JSONObject().also { state.put("records", it) }
    private fun rows(state: JSONObject, type: String) = records(state).optJSONObject(type) ?: JSONObject().also { records(state).put(type, it) }
    private fun definition(state: JSONObject, type: String) =
        definitions(state).optJSONObject(type) ?: throw IllegalStateException("entity-type-unavailable")
    /**
     * Increments the state-wide counter and stores it; the first value is 1, and the result must
     * stay below 2^53.
     */
    private fun revision(state: JSONObject): Long =
        ((state.optLong("revision", 0) + 1).takeIf { it in 1 until 9_007_199_254_740_992 } ?: throw IllegalArgumentException("entity-revision-limit"))
        .also { state.put("revision", it) }
    private fun validateDefinition(v: JSONObject) {
        // name, version and schema are required; indexes and relations are optional.
        exact(v, setOf("name", "version", "schema"), setOf("indexes", "relations"))
        val name = v.getString("name"); ExtensionJson.name(name); val version = v.getString("version"); ExtensionJson.version(version)
        val schema = v.getJSONObject("schema"); ExtensionJson.schema(schema); require(schema.getString("type") == "object") { "entity-object-required" }
        val props = schema.optJSONObject("properties") ?: JSONObject()
        require(!v.has("indexes") || v.get("indexes") is JSONArray) { "invalid-entity-index" }
        require(!v.has("relations") || v.get("relations") is JSONObject) { "invalid-entity-relation" }
        val indexes = v.optJSONArray("indexes") ?: JSONArray()
        require(indexes.length() <= 16)
        val seenIndexes = mutableSetOf<String>()
        for (i in 0 until indexes.length()) {
            val index = indexes.getString(i)
            // Index names must be unique and name scalar-typed properties, the same types that the
            // query ordering accepts.
            require(seenIndexes.add(index) && props.has(index) &&
                props.getJSONObject(index).getString("type") in setOf("string", "number", "integer", "boolean")) { "invalid-entity-index" }
        }
        val relations = v.optJSONObject("relations") ?: JSONObject()
        require(relations.length() <= 16)
        relations.keys().forEach { key ->
            require(props.has(key)) { "invalid-entity-relation" }; val relation = relations.getJSONObject(key)
            exact(relation, setOf("target"), setOf("many")); ExtensionJson.name(relation.getString("target"))
            // The relation field's schema type must match the many flag: a string id, or an array of string ids.
            require(!relation.has("many") || relation.get("many") is Boolean)
            val property = props.getJSONObject(key)
            // With many set, the property must be an array whose items are strings; otherwise it
            // must be a string.
            val valid = if (relation.optBoolean("many")) property.getString("type") == "array" &&
                property.optJSONObject("items")?.optString("type") == "string"
            else property.getString("type") == "string"
            require(valid) { "invalid-entity-relation" }
        }
    }
    private fun validateAll(state: JSONObject) {
        // Checks each type's row count, each row's schema and size, and every relation reference,
        // against the state as a whole.
        definitions(state).keys().forEach { type ->
            val def = definition(state, type); val schema = def.getJSONObject("schema")
            val relations = def.optJSONObject("relations") ?: JSONObject(); val table = rows(state, type)
            require(table.length() <= 10000) { "entity-record-limit" }
            table.keys().forEach { rowId ->
                val data = table.getJSONObject(rowId).getJSONObject("data"); ExtensionJson.accepts(schema, data)
                require(data.toString().toByteArray(Charsets.UTF_8).size <= 32 * 1024) { "entity-record-size" }
                relations.keys().forEach { key ->
                    if (data.has(key)) {
                        val relation = relations.getJSONObject(key); val target = relation.getString("target")
                        // When a row uses a relation field, the target type must exist, and every
                        // referenced id must be well-formed and present among the target's rows.
                        definition(state, target)
                        val ids = if (relation.optBoolean("many")) data.getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) } }
                        else listOf(data.getString(key))
                        ids.forEach { id(it); require(rows(state, target).has(it)) { "entity-reference-unavailable" } }
                    }
                }
            }
        }
        // The whole serialized state is capped at 16 MiB.
        require(state.toString().toByteArray(Charsets.UTF_8).size <= 16 * 1024 * 1024) { "entity-storage-limit" }
    }
    private fun replace(state: JSONObject, next: JSONObject) {
        // Clears and refills the object in place rather than swapping references, so the object
        // handed in by store.transaction carries the new content. The keys are copied to a list
        // first, so removal does not run over a live key iterator.
        state.keys().asSequence().toList().forEach(state::remove); next.keys().forEach { state.put(it, next.get(it)) }
    }
}
