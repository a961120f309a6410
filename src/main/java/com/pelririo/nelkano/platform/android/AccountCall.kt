/*
 * Routes one account call by method name to the gateway's handlers. Image picking, avatar fetches,
 * online requests and cached snapshots run without taking gate. Every other operation runs inside
 * gate's mutex, including an uncached snapshot, so login, register, logout, snapshot and
 * network.request never overlap. Login checks lengths, posts the credentials with device details,
 * adopts the returned session, clears resources and returns a fresh snapshot.
 */
package com.pelririo.nelkano.platform.android

import android.os.Build

import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AndroidAccountGateway.dispatchAccountCall(method: String, owner: String, args: JSONArray): Any? {
    // Only the matched branches here return. An "account.snapshot" call without cached=true falls
    // through to the locked section below.
    when (method) {
        "resources.pickImage" -> return pickImage(owner)
        "network.image" -> {
            // Avatar downloads each hold an avatarGate permit, which bounds how many run at once
            // without holding gate.
            avatarGate.withPermit {
                return avatar(args.getString(0))
            }
        }

        "online.request" -> {
            return multiplayer(args.getJSONObject(0))
        }

        "account.snapshot" -> {
            val options = args.optJSONObject(0)
            if (options?.optBoolean("cached") == true) return snapshotView(state)
        }
    }
    gate.withLock {
        return when (method) {
            "account.login" -> {
                val body = args.getJSONObject(0)
                // The length is checked on the untrimmed email, but the trimmed one is sent. For
                // example, " ab " passes with length 4 yet posts "ab".
                require(body.optString("email").length in 3..254) { "Introduce el correo y la contraseña" }
                require(body.optString("password").length in 1..1024) { "Introduce el correo y la contraseña" }
                val response = transport.request(
                    "POST",
                    "/api/nelkano/v2/auth/login",
                    JSONObject()
                        .put("email", body.getString("email").trim())
                        .put("password", body.getString("password"))
                        .put("device", JSONObject().put("id", device).put("platform", "android").put("name", Build.MODEL)),
                    null,
                )
                checkResponse(response)
                adopt(response.body, true)
                // The new session is adopted before resources are cleared, and snapshot(false)
                // then builds the value returned to the caller.
                resources.clear()
                snapshot(false)
            }

            "account.register" -> {
                val body = args.getJSONObject(0)
                val allowed = setOf(
                    "name", "email", "password", "password_confirm", "terms",
                    "adult_confirmed", "community_rules_version", "birth_date",
                )
                // Any key outside the allowed set rejects the whole call, so extra fields never
                // reach the server.
                require(body.keys().asSequence().all { it in allowed })
                require(body.optString("name").trim().length in 2..64) { "Completa el formulario y acepta los términos" }
                require(body.optString("email").length in 3..254) { "Completa el formulario y acepta los términos" }
                require(body.optString("password").length in 8..1024) { "Completa el formulario y acepta los términos" }
                require(body.optString("password") == body.optString("password_confirm") && body.optBoolean("terms")) {
                    "Completa el formulario y acepta los términos"
                }
                // Copying through toString lets adult_confirmed be removed without changing the
                // caller's args object.
                val request = JSONObject(body.toString())
                request.remove("adult_confirmed")
                val response = transport.request("POST", "/api/nelkano/auth/register", request, null)
                checkResponse(response)
                response.body
            }

            "account.logout" -> {
                // The old state is kept so its tokens can still be sent after clear() has already
                // dropped the local session.
                val previous = state
                clear()
                lastRefreshFailure = 0
                if (previous != null) {
                    try {
                        transport.request(
                            "POST", "/api/nelkano/v2/auth/logout",
                            JSONObject().put("refresh_token", previous.getString("refresh_token")),
                            previous.getString("access_token"),
                        )
                    } catch (e: Exception) {
                        // the local session is already gone; a failed server logout is ignored
                    }
                }
                // This returns true whatever the server answered, because the local state is
                // already cleared.
                true
            }

            "account.snapshot" -> snapshot()
            "network.request" -> authorized(owner, args.getJSONObject(0))
            else -> error("unknown-account-operation")
        }
    }
}
