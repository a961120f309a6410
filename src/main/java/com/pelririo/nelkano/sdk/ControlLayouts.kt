/*
 * Checks JSON control-layout data and editor canvas state against fixed shape and range rules, and
 * throws on the first rule that fails. validate checks a stored set of layouts for one owner and
 * hands any bindings to ControlBindings.validate. validateCanvas checks a whole canvas: its
 * viewport, an optional grid, its profiles and its nodes. Neither method returns anything, so a
 * call that completes means every check passed. A missing required key fails at !!, and a value of
 * the wrong JSON kind fails in the jsonObject, jsonArray or jsonPrimitive accessors.
 */
package com.pelririo.nelkano.sdk

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal object ControlLayouts {
    fun validate(v: JsonObject, owner: String) {
        require(v["moduleId"]?.jsonPrimitive?.content == owner) { "owner-mismatch" }
        // A missing or non-integer revision becomes -1, so it fails the same way a negative value
        // does.
        require((v["revision"]?.jsonPrimitive?.longOrNull ?: -1) >= 0)
        val profiles = v["profiles"]!!.jsonArray
        require(profiles.size <= 32)
        val layouts = v["layouts"]!!.jsonObject
        require(layouts.size <= 64)
        v["bindings"]?.let(ControlBindings::validate)
        layouts.forEach { (k, raw) ->
            require(Regex("[A-Z0-9_-]{1,64}\\|(PORTRAIT|LANDSCAPE)").matches(k))
            val layout = raw.jsonObject
            require(layout.size <= 128)
            layout.forEach { (id, tr) ->
                require(id.length in 1..256)
                tr.jsonObject.forEach { (field, value) ->
                    require(field in setOf("x", "y", "scale", "visible"))
                    if (field == "visible") require(value.jsonPrimitive.booleanOrNull != null)
                    else {
                        // double throws on text that is not a number, so a non-numeric value fails
                        // here before the range check.
                        val number = value.jsonPrimitive.double
                        // x and y must lie in 0..1 and scale in 0.5..2, with both ends allowed.
                        // For example, scale 0.4 fails, while x 1.0 passes.
                        require(number.isFinite() && number >=
                                (if (field == "scale") .5 else 0.0) &&
                                number <= (if (field == "scale") 2.0 else 1.0))
                    }
                }
            }
        }
    }

    fun validateCanvas(v: JsonObject) {
        require(v["title"]!!.jsonPrimitive.content.length in 1..256)
        require(v["orientation"]!!.jsonPrimitive.content in setOf("PORTRAIT", "LANDSCAPE"))
        require(v["preview"]!!.jsonPrimitive.booleanOrNull != null)
        val levels = v["scaleLevels"]!!.jsonArray
        // Every level must lie within 0.5..2.0 inclusive, and the list must not be empty.
        require(levels.size in 1..16 && levels.all {
            it.jsonPrimitive.double in 0.5..2.0
        })
        val level = v["scaleLevel"]!!.jsonPrimitive.int
        // scaleLevel is an index into scaleLevels, so with three levels only 0, 1 or 2 pass.
        require(level in levels.indices)
        val viewport = v["viewport"]!!.jsonObject
        listOf("scale", "virtualWidth", "virtualHeight").forEach {
            val n = viewport[it]!!.jsonPrimitive.double
            require(n.isFinite() && n > 0.0 && n <= 32768.0)
        }
        listOf("left", "top").forEach {
            require(viewport[it]!!.jsonPrimitive.double.let { n ->
                n.isFinite() && kotlin.math.abs(n) <= 100000.0
            })
        }
        (v["grid"] as? JsonObject)?.let { grid ->
            listOf("columns", "rows").forEach {
                require(grid[it]!!.jsonPrimitive.int in 0..512)
            }
            listOf("cellSize", "left", "top").forEach {
                require(grid[it]!!.jsonPrimitive.double.isFinite())
            }
        }
        val profiles = v["profiles"]!!.jsonArray
        require(profiles.size <= 32)
        profiles.forEach {
            val profile = it.jsonObject
            require(profile["key"]!!.jsonPrimitive.content.length in 1..64)
            require(profile["label"]!!.jsonPrimitive.content.length in 1..256)
        }
        val nodes = v["nodes"]!!.jsonArray
        require(nodes.size <= 128)
        val ids = nodes.map { it.jsonObject["id"]!!.jsonPrimitive.content }
        // All ids are gathered before the per-node checks, so two nodes with id "A" fail even when
        // each is valid alone.
        require(ids.distinct().size == ids.size)
        nodes.forEach {
            val node = it.jsonObject
            require(node["id"]!!.jsonPrimitive.content.length in 1..256)
            require(node["label"]!!.jsonPrimitive.content.length in 1..256)
            require(node["selected"]!!.jsonPrimitive.booleanOrNull != null)
            require(node["shown"]!!.jsonPrimitive.booleanOrNull != null)
            require(node["opacity"]!!.jsonPrimitive.double.let { o -> o in 0.0..1.0 })
            val value = node["value"]!!.jsonObject
            listOf("x", "y", "scale").forEach { field ->
                val n = value[field]!!.jsonPrimitive.double
                require(n.isFinite() && n >= (if (field == "scale") .5 else 0.0) && n <= (if (field == "scale") 2.0 else 1.0))
            }
            require(value["visible"]!!.jsonPrimitive.booleanOrNull != null)
            require(node["kind"]!!.jsonPrimitive.content in
                    setOf("SCREEN", "DPAD", "JOYSTICK", "INPUT", "SYSTEM_ACTION"))
            listOf("binding", "defaultBinding").forEach { name ->
                node[name]?.takeUnless { it is JsonNull }?.let { binding ->
                    require(v["profile"]?.jsonPrimitive?.content == "RPG_MAKER" &&
                            node["kind"]!!.jsonPrimitive.content == "INPUT" &&
                            node["id"]!!.jsonPrimitive.content in
                            ControlBindings.rpgButtonIds)
                    ControlBindings.validateBinding(binding)
                }
            }
            val bounds = node["bounds"]!!.jsonArray.map { it.jsonPrimitive.double }
            // The bounds are read as two corner points. [0,0,10,5] passes, but [10,0,10,5] fails
            // because the third value must be strictly greater than the first.
            require(bounds.size == 4 && bounds.all { number ->
                number.isFinite() && kotlin.math.abs(number) <= 100000.0
            } && bounds[2] > bounds[0] && bounds[3] > bounds[1])
        }
    }
}
