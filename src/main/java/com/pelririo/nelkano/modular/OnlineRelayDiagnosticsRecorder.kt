/*
 * Adapts the diagnostics recorder to a two-argument function taking an event name and its JSON
 * payload.
 */
package com.pelririo.nelkano.modular

import com.pelririo.nelkano.extensions.OnlineRelayDiagnostics
import org.json.JSONObject

/**
 * Forwards each named JSON diagnostic event to the relay diagnostics recorder unchanged.
 */
private class OnlineRelayDiagnosticsRecorder(private val diagnostics: OnlineRelayDiagnostics) : (String, JSONObject) -> Unit {
    override fun invoke(name: String, json: JSONObject) = diagnostics.record(name, json)
}
