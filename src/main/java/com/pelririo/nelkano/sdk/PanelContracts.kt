/*
 * Checks a JSON panel model against layout, field, action, row and condition rules, and evaluates
 * visibility and enablement conditions against current field values. validate walks the model
 * top-down: layout and kind pairing, chat handling, each field's settings and conditions, then
 * top-level and row actions through validateAction, and finally dismissAction. It throws on the
 * first broken rule: require raises IllegalArgumentException and error raises
 * IllegalStateException, each with a short code. Conditions are trees of all/any nodes with
 * field/values leaves. validateCondition throws on a bad tree and also checks leaf values against
 * the referenced field, while matches applies the same size limits but returns false instead of
 * throwing.
 */
package com.pelririo.nelkano.sdk

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.abs

internal object PanelContracts {
    fun validate(model: JsonObject) {
        model["retainOnNavigation"]?.let {
            // retainOnNavigation must be a boolean, and is only allowed on a panel whose layout is
            // chat or form.
            require((it as? JsonPrimitive)?.booleanOrNull != null && model["kind"] == JsonPrimitive("panel") && model["layout"] in setOf(JsonPrimitive("chat"), JsonPrimitive("form"))) { "invalid-panel-retention" }
        }
        model["layout"]?.let {
            // A non-string layout becomes null, which fails both allowed pairings below.
            val layout = (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
            val kind = (model["kind"] as? JsonPrimitive)?.content
            // Only two pairings pass: settings with page, or form/chat with panel; for example,
            // layout form with kind page is rejected.
            require((layout == "settings" && kind == "page") || (layout in setOf("form", "chat") && kind == "panel")) { "invalid-panel-layout" }
        }
        // A missing or non-chat layout must not carry a chat key.
        if (model["layout"] == JsonPrimitive("chat")) ChatPanelContracts.validate(model) else require(model["chat"] == null) { "invalid-chat-layout" }
        // A missing or non-array fields value counts as no fields; an entry that is not an object
        // makes jsonObject throw.
        val fields = (model["fields"] as? JsonArray)?.map(JsonElement::jsonObject) ?: emptyList()
        // With duplicate ids the later field wins, and fields without an id share the null key.
        val byId = fields.associateBy { it["id"]?.jsonPrimitive?.content }
        fields.forEach { field ->
            field["initial"]?.let {
                val kind = (field["kind"] as? JsonPrimitive)?.content
                // Select fields accept any scalar, including null and numbers. Other kinds accept
                // only strings, and checkboxes also accept booleans. Strings are capped at 32768
                // characters, so a text field with initial true fails.
                val valid = when (kind) {
                    "select" -> scalar(it) && (it !is JsonPrimitive || !it.isString || it.content.length <= 32768)
                    else -> (it is JsonPrimitive && ((it.isString && it.content.length <= 32768) || (kind == "checkbox" && it.booleanOrNull != null)))
                }
                require(valid) { "invalid-panel-field-initial" }
            }
            field["visibleWhen"]?.let { validateCondition(byId, it) }
            // Clipboard is only valid on json fields, with the value copy or paste.
            field["clipboard"]?.let { require(field["kind"] == JsonPrimitive("json") && it in listOf(JsonPrimitive("copy"), JsonPrimitive("paste"))) { "invalid-panel-field-clipboard" } }
            field["onChangeAction"]?.let { require(it is JsonPrimitive && it.isString && it.content.length in 1..128) { "invalid-panel-change-action" } }
            field["onChangeMinLength"]?.let {
                // The value must be a non-string integer from 0 to 32768. For 2.5 intOrNull is
                // null, so it is rejected. onChangeAction must also be present.
                require(it is JsonPrimitive && !it.isString && it.intOrNull in 0..32768 && field["onChangeAction"] != null) { "invalid-panel-change-min-length" }
            }
        }
        val actions = (model["actions"] as? JsonArray)?.map(JsonElement::jsonObject) ?: emptyList()
        val rows = (model["rows"] as? JsonArray)?.map(JsonElement::jsonObject) ?: emptyList()
        model["footerLayout"]?.let {
            // footerLayout must be row, and only form panels may set it.
            require(it == JsonPrimitive("row") && model["kind"] == JsonPrimitive("panel") && model["layout"] == JsonPrimitive("form")) { "invalid-panel-footer-layout" }
        }
        actions.forEach { validateAction(byId, model, it, rowAction = false, inlineActionsRow = false) }
        // validateAction has already rejected bad icons, so this caps valid header icons at two.
        require(actions.count { it.containsKey("icon") && it["placement"] == JsonPrimitive("header") } <= 2) { "panel-header-icon-limit" }
        rows.forEach { row ->
            row["presentation"]?.let {
                // presentation must be one of six fixed strings.
                require(it is JsonPrimitive && it.isString && it.content in setOf("section", "actions", "setting", "list", "compact", "inline-actions")) { "invalid-row-presentation" }
            }
            val inlineActionsRow = row["presentation"] == JsonPrimitive("inline-actions")
            val rowActions = row["actions"] as? JsonArray ?: emptyList()
            // Inline-actions rows are only allowed on form panels and hold at most two actions.
            require(!inlineActionsRow || (model["kind"] == JsonPrimitive("panel") && model["layout"] == JsonPrimitive("form") && rowActions.size <= 2)) { "invalid-inline-actions-row" }
            row["emptyState"]?.let {
                // emptyState must be literal true, on a compact, unpositioned row of a form panel,
                // with at most one action that has no placement.
                require(it == JsonPrimitive(true) && model["kind"] == JsonPrimitive("panel") && model["layout"] == JsonPrimitive("form") && row["presentation"] == JsonPrimitive("compact") && row["position"] == null && rowActions.size <= 1 && rowActions.all { action -> action.jsonObject["placement"] == null }) { "invalid-empty-state-row" }
            }
            // Row actions pass the inline flag because icon and destructive rules depend on it.
            rowActions.forEach { validateAction(byId, model, it.jsonObject, rowAction = true, inlineActionsRow = inlineActionsRow) }
        }
        model["dismissAction"]?.let {
            require(model["kind"]?.jsonPrimitive?.content == "panel") { "invalid-panel-dismiss-action" }
            val id = (it as? JsonPrimitive)?.takeIf { p -> p.isString && p.content.length in 1..128 }?.content
            // The id must match exactly one top-level action; row actions are not searched, and a
            // duplicate actionId fails.
            require(id != null && actions.count { action -> action["actionId"]?.jsonPrimitive?.content == id } == 1) { "invalid-panel-dismiss-action" }
            // single cannot throw here because the count above was checked to be one.
            val action = actions.single { action -> action["actionId"]?.jsonPrimitive?.content == id }
            // The dismiss action must set submitFields to false explicitly; a missing key fails.
            require(action["submitFields"] == JsonPrimitive(false)) { "invalid-panel-dismiss-action" }
        }
    }

    /**
     * rowAction selects the rules for row actions versus top-level actions, and inlineActionsRow
     * further narrows icon and destructive rules for row actions.
     */
    private fun validateAction(
        byId: Map<String?, JsonObject>,
        model: JsonObject,
        action: JsonObject,
        rowAction: Boolean,
        inlineActionsRow: Boolean,
    ) {
        action["enabledWhen"]?.let { validateCondition(byId, it) }
        action["section"]?.let {
            // Sections are only for top-level actions.
            require(!rowAction && it is JsonPrimitive && it.isString && it.content.length in 1..80) { "invalid-panel-action-section" }
        }
        action["description"]?.let {
            require(it is JsonPrimitive && it.isString && it.content.length in 1..256) { "invalid-panel-action-description" }
        }
        action["placement"]?.let {
            // Overflow placement is allowed only for row actions.
            require(it is JsonPrimitive && it.isString && it.content in if (rowAction) setOf("header", "footer", "overflow") else setOf("header", "footer")) { "invalid-panel-action-placement" }
        }
        action["icon"]?.let {
            val icon = (it as? JsonPrimitive)?.takeIf { icon -> icon.isString }?.content
            // profile and refresh icons are allowed only on top-level header actions of panels.
            val headerOnly = !rowAction && model["kind"] == JsonPrimitive("panel") && action["placement"] == JsonPrimitive("header") && icon in setOf("profile", "refresh")
            // Standard icons need a form panel. A row action must sit in an inline-actions row,
            // and a top-level action must not be in the header. A missing placement counts as not
            // header, so a top-level standard:add without placement passes.
            val standard = model["kind"] == JsonPrimitive("panel") && model["layout"] == JsonPrimitive("form") && (if (rowAction) inlineActionsRow else action["placement"] != JsonPrimitive("header")) && icon in setOf("standard:add", "standard:edit", "standard:delete", "standard:import", "standard:export")
            require(headerOnly || standard) { "invalid-panel-action-icon" }
        }
        action["destructive"]?.let {
            // destructive must be a real boolean, and only actions in inline-actions rows may set
            // it.
            require(rowAction && inlineActionsRow && it is JsonPrimitive && !it.isString && it.booleanOrNull != null) { "invalid-panel-action-destructive" }
        }
    }

    /**
     * A missing condition counts as met. A malformed or oversized tree returns false instead of
     * throwing.
     */
    fun matches(condition: JsonElement?, values: Map<String, JsonElement>): Boolean {
        if (condition == null) {
            return true
        }
        // The limit applies to the serialized JSON text.
        if (condition.toString().length > MAX_CONDITION_CHARACTERS) {
            return false
        }
        var nodes = 0
        var valid = true

        // Records invalidity so that an any node with one passing child cannot hide a malformed
        // sibling.
        fun invalid(): Boolean {
            valid = false
            return false
        }

        fun visit(node: JsonElement, depth: Int): Boolean {
            // nodes is shared across the whole tree, and the root is depth 1, so nesting stops at
            // four levels and 32 nodes in total.
            if (depth > MAX_DEPTH || ++nodes > MAX_NODES) {
                return invalid()
            }

            val object_ = node as? JsonObject ?: return invalid()
            // Key sets must match exactly, so an extra key next to field or all is invalid.
            return when (object_.keys) {
                setOf("field", "values") -> {
                    val field = (object_["field"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return invalid()
                    val allowed = object_["values"] as? JsonArray ?: return invalid()
                    if (allowed.isEmpty() || allowed.size > MAX_NODES || allowed.any { !scalar(it) }) {
                        return invalid()
                    }
                    // A field missing from values is false, not invalid; 1 matches 1.0 through
                    // scalarEquals.
                    values.containsKey(field) && allowed.any { scalarEquals(values[field], it) }
                }

                setOf("all"), setOf("any") -> {
                    // The key set has one entry, so single returns the all or any array.
                    val children = object_.values.single() as? JsonArray ?: return invalid()
                    if (children.isEmpty() || children.size > MAX_NODES) {
                        return invalid()
                    }
                    // Every child is visited so an invalid node anywhere marks the whole condition invalid.
                    val results = children.map { visit(it, depth + 1) }
                    if (object_.containsKey("all")) {
                        results.all { it }
                    } else {
                        results.any { it }
                    }
                }

                else -> invalid()
            }
        }

        // valid is checked after the walk, so any invalid node yields false even when the boolean
        // result was true.
        return visit(condition, 1) && valid
    }

    /**
     * Applies the same limits as matches, but throws. Each leaf must name a select or checkbox
     * field whose values it can actually take.
     */
    private fun validateCondition(byId: Map<String?, JsonObject>, node: JsonElement) {
        require(node.toString().length <= MAX_CONDITION_CHARACTERS) { "invalid-panel-condition" }
        var nodes = 0

        fun visit(node: JsonElement, depth: Int) {
            require(depth <= MAX_DEPTH && ++nodes <= MAX_NODES) { "invalid-panel-condition-limit" }
            val object_ = node as? JsonObject ?: error("invalid-panel-condition")
            when (object_.keys) {
                setOf("field", "values") -> {
                    val fieldId = (object_["field"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                    // A non-string or unknown field id fails here.
                    val field = byId[fieldId] ?: error("invalid-panel-condition-field")
                    val values = object_["values"] as? JsonArray ?: error("invalid-panel-condition-values")
                    require(values.size in 1..MAX_NODES && values.all(::scalar)) { "invalid-panel-condition-values" }
                    when (field["kind"]?.jsonPrimitive?.content) {
                        "select" -> {
                            // Without options every value fails, because nothing can match.
                            val options = field["options"] as? JsonArray ?: emptyList()
                            require(values.all { value -> options.any { option -> scalarEquals(option.jsonObject["value"], value) } }) { "invalid-panel-condition-option" }
                        }

                        "checkbox" -> require(values.all { it is JsonPrimitive && !it.isString && it.booleanOrNull != null }) { "invalid-panel-condition-option" }
                        else -> error("invalid-panel-condition-field")
                    }
                }

                setOf("all"), setOf("any") -> {
                    val children = object_.values.single() as? JsonArray ?: error("invalid-panel-condition")
                    require(children.size in 1..MAX_NODES) { "invalid-panel-condition-limit" }
                    // Every child is checked; all and any only differ when evaluated by matches.
                    children.forEach { visit(it, depth + 1) }
                }

                else -> error("invalid-panel-condition")
            }
        }

        visit(node, 1)
    }

    /**
     * Accepts null, strings, booleans and finite numbers. 1e400 parses to Infinity and fails the
     * abs check.
     */
    private fun scalar(value: JsonElement?) = value is JsonPrimitive && (value == JsonNull || value.isString || value.booleanOrNull != null || value.doubleOrNull?.let { abs(it) <= Double.MAX_VALUE } == true)

    /**
     * Non-string numbers compare as doubles, so 1 equals 1.0 but "1" does not equal 1.
     */
    private fun scalarEquals(a: JsonElement?, b: JsonElement?) = scalar(a) && scalar(b) && (
            a == b || (a is JsonPrimitive && b is JsonPrimitive && !a.isString && !b.isString && a.doubleOrNull != null && a.doubleOrNull == b.doubleOrNull)
            )

    /**
     * validateCondition and matches share these limits, so any condition that passes validation
     * stays within the limits matches enforces.
     */
    private const val MAX_DEPTH = 4
    private const val MAX_NODES = 32
    private const val MAX_CONDITION_CHARACTERS = 8 * 1024
}
