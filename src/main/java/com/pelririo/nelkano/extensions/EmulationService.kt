/*
 * Describes the nelkano.emulation extension in two ways. capability maps each supported operation
 * name to the capability string it requires. contract builds a JSON Schema style description with
 * one execute method, whose operation must be one of the same fourteen names.
 */
package com.pelririo.nelkano.extensions

import org.json.JSONArray
import org.json.JSONObject

object EmulationService {
    const val NAME="nelkano.emulation"

    /**
     * Returns null for any name not listed. Several operations share one capability; for example,
     * emulation.reset and emulation.setPaused both map to emulation.control.
     */
    fun capability(method: String): String? = when(method){
        "emulation.snapshot"->"emulation.read"
        "library.captures"->"library.read"
        "emulation.reset","emulation.setPaused"->"emulation.control"
        "emulation.setFullscreen","emulation.setStretch","emulation.setScreenMode","emulation.selectSlot"->"presentation.player"
        "library.launch"->"library.launch"
        "library.setCover","library.removeCapture"->"library.cover"
        "library.capture"->"media.capture"
        "saves.save"->"saves.write"
        "saves.load"->"saves.load"
        else->null
    }

    /**
     * The input rejects extra properties and requires both operation and args, but args is typed
     * only as an array, so its elements are not described.
     */
    fun contract():JSONObject=JSONObject().put("name",NAME).put("version","1.0.0")
        .put("methods",JSONObject().put("execute",JSONObject().put("input",JSONObject().put("type","object").put("additionalProperties",false)
            .put("required",JSONArray(listOf("operation","args")))
            .put("properties",JSONObject()
                .put("operation",JSONObject().put("type","string").put("enum",JSONArray(listOf("emulation.snapshot","emulation.setPaused","emulation.reset","emulation.setFullscreen","emulation.setStretch","emulation.setScreenMode","emulation.selectSlot","saves.save","saves.load","library.launch","library.setCover","library.capture","library.captures","library.removeCapture"))))
                .put("args",JSONObject().put("type","array")))).put("output",JSONObject().put("type","object"))))
}
