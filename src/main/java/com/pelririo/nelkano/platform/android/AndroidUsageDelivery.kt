/*
 * Buffers per-hour usage samples in SharedPreferences and uploads them in batches, but only while
 * the user's consent stands. Public calls do not touch storage themselves. They post closures to
 * an unbounded channel, which one coroutine drains on a dispatcher that runs one task at a time,
 * so the queue, the day tracker and the sending job change one command at a time. Each consent
 * change creates a new Consent object. Queued work and uploads compare it by identity and stop
 * once it no longer matches.
 */
package com.pelririo.nelkano.platform.android

import android.content.SharedPreferences
import com.pelririo.nelkano.application.UsageSample
import com.pelririo.nelkano.application.UsageStatisticsState
import com.pelririo.nelkano.domain.GameSystems
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class AndroidUsageDelivery(
    private val preferences: SharedPreferences,
    allowed: Boolean,
    endpoint: String,
) {
    private val endpointUrl = URL(endpoint)
    /**
     * Running one task at a time is what lets queue and days use unsynchronized lazy delegates;
     * the upload coroutine launched from flush shares this dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val commands = Channel<() -> Unit>(Channel.UNLIMITED)
    private var sending: Job? = null
    private val consent = AtomicReference(Consent(allowed))
    /**
     * Holds the in-flight request so a withdrawal handled on the command loop can disconnect it
     * while send blocks on the IO pool.
     */
    private val connection = AtomicReference<HttpURLConnection?>(null)
    private val days by lazy(LazyThreadSafetyMode.NONE) { UsageDays(preferences.getString("first_play_day", null)) }
    private val queue by lazy(LazyThreadSafetyMode.NONE) { readQueue() }

    init {
        scope.launch {
            // Starting without consent wipes anything stored earlier before any queued command
            // runs.
            if (!allowed) clearStorage()
            for (command in commands) command()
        }
    }

    fun setAllowed(allowed: Boolean) {
        val choice = Consent(allowed)
        consent.set(choice)
        preferences.edit().putBoolean("allowed", allowed).apply()
        commands.trySend {
            if (allowed) {
                flush(choice)
            } else {
                // Cancelling the job alone would not interrupt a blocking socket call, so the live
                // connection is also disconnected before samples and identifiers are erased.
                sending?.cancel()
                connection.getAndSet(null)?.disconnect()
                clearStorage()
            }
        }
    }

    fun saveTotals(state: UsageStatisticsState) {
        val choice = consent.get()
        // state.allowed is nullable; only an explicit true lets totals be written.
        if (!choice.allowed || state.allowed != true) return
        commands.trySend {
            // Consent has no equals, so this is an identity check: calling setAllowed(true) twice
            // still invalidates commands queued under the first call.
            if (consent.get() != choice) return@trySend
            val totals = JSONObject()
            state.systems.forEach { (system, usage) ->
                totals.put(system, JSONObject().put("sessions", usage.sessions).put("active_ms", usage.activeMillis))
            }
            preferences.edit().putString("systems", totals.toString()).apply()
        }
    }

    fun enqueue(sample: UsageSample) {
        val choice = consent.get()
        if (!choice.allowed) return
        commands.trySend {
            if (consent.get() != choice) return@trySend
            queueSample(sample)
            flush(choice)
        }
    }

    private fun queueSample(sample: UsageSample) {
        val installation = preferences.getString("installation_seed", null) ?: randomToken().also {
            preferences.edit().putString("installation_seed", it).apply()
        }
        val first = days.firstDay
        val day = days.observe(sample.hourEpochSeconds)
        if (first == null) preferences.edit().putString("first_play_day", days.firstDay).apply()
        // Hashing the seed with the calendar day gives an identifier that stays the same within a
        // day and changes across days; the first 16 of the 32 digest bytes become 32 hex
        // characters.
        val digest = MessageDigest.getInstance("SHA-256").digest("$installation:${day.date}".encodeToByteArray())
        val installationDay = digest.take(16).joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 255) }
        // Unknown system ids are reported as "other" rather than sent as they are.
        val system = sample.systemId.takeIf { it in GameSystems.names || it == "steam" } ?: "other"
        queue += JSONObject()
            .put("id", randomToken())
            .put("installation_day", installationDay)
            .put("system", system)
            .put("hour", sample.hourEpochSeconds)
            .put("sessions", sample.sessions)
            .put("active_ms", sample.activeMillis)
            .put("returning", day.returning)
        // On the 2049th entry the oldest one, at index 0, is dropped, which keeps the queue at
        // 2048.
        if (queue.size > MAX_PENDING) queue.removeAt(0)
        saveQueue()
    }

    fun flush() {
        val choice = consent.get()
        if (choice.allowed) commands.trySend { flush(choice) }
    }

    private fun flush(choice: Consent) {
        // A running upload picks up newly queued samples in its loop, so a second one is not
        // started.
        if (consent.get() != choice || queue.isEmpty() || sending?.isActive == true) return
        // Samples older than 88 days are dropped before sending.
        val oldest = System.currentTimeMillis() / 1000L - 88 * 24 * 60 * 60
        // 88 days is 7,603,200 seconds; optLong gives 0 for a missing hour, so such entries are
        // dropped too.
        if (queue.removeAll { it.optLong("hour") < oldest }) saveQueue()
        if (queue.isEmpty()) return
        sending = scope.launch {
            while (consent.get() == choice && queue.isNotEmpty()) {
                val pending = queue.take(60)
                val body = JSONObject().put("schema", 1).put("samples", JSONArray(pending)).toString()
                // Only the blocking send moves to the full IO pool, so setAllowed can run
                // meanwhile; on failure the batch stays queued for a later flush.
                if (!withContext(Dispatchers.IO) { send(body, choice) } || consent.get() != choice) break
                // JSONObject does not override equals, so this removes exactly the objects sent,
                // even if samples were appended during the request.
                queue.removeAll(pending.toSet())
                saveQueue()
            }
        }
    }

    private fun send(body: String, choice: Consent): Boolean {
        val request = endpointUrl.openConnection() as HttpURLConnection
        connection.set(request)
        return try {
            // Consent may have been withdrawn after the batch was taken; in that case nothing is
            // written.
            if (consent.get() != choice) false else {
                request.requestMethod = "POST"
                request.instanceFollowRedirects = false
                request.connectTimeout = 3500
                request.readTimeout = 5000
                request.setRequestProperty("Content-Type", "application/json")
                request.setRequestProperty("Accept", "application/json")
                request.doOutput = true
                val bytes = body.encodeToByteArray()
                request.setFixedLengthStreamingMode(bytes.size)
                request.outputStream.use { it.write(bytes) }
                // Success needs status 200, a JSON content type and a body whose ok field is true;
                // redirects are not followed, so a 3xx response counts as failure.
                request.responseCode == 200 && request.contentType?.startsWith("application/json") == true &&
                    JSONObject(request.inputStream.bufferedReader().use { it.readText() }).optBoolean("ok")
            }
        } catch (e: IOException) {
            false
        } catch (e: JSONException) {
            false
        } finally {
            // Clears the shared reference only if it still points at this request.
            connection.compareAndSet(request, null)
            request.disconnect()
        }
    }

    private fun readQueue(): MutableList<JSONObject> {
        // Unparseable stored JSON yields an empty queue, and entries that are not objects are
        // skipped.
        val array = preferences.getString("pending_samples", null)?.let { stored -> try { JSONArray(stored) } catch (e: JSONException) { null } }
            ?: return mutableListOf()
        val pending = buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let(::add)
            }
        }.takeLast(MAX_PENDING)
        return pending.toMutableList()
    }

    private fun saveQueue() {
        preferences.edit().apply {
            if (queue.isEmpty()) remove("pending_samples") else putString("pending_samples", JSONArray(queue).toString())
        }.apply()
    }

    private fun clearStorage() {
        queue.clear()
        days.clear()
        // The allowed flag written by setAllowed is kept, while the other keys this class writes
        // are removed.
        preferences.edit().remove("pending_samples").remove("installation_seed").remove("first_play_day").remove("systems").apply()
    }

    private fun randomToken() = UUID.randomUUID().toString().replace("-", "")

    /**
     * Compared by reference, so each instance stands for one consent decision.
     */
    private class Consent(val allowed: Boolean)

    private companion object {
        const val MAX_PENDING = 2048
    }
}
