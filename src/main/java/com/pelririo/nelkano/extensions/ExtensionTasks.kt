/*
 * Tracks scheduled tasks per owner, keeping live tasks in an in-memory lease for each started
 * owner and background tasks also in a durable map saved as JSON. An owner is started to get a
 * lease seeded with its durable tasks, then drives the lease through call(), polls due notices
 * with events() and confirms them with acknowledge(). Foreground tasks fire from coroutine timers,
 * while background tasks turn due only when events() sees their time has passed. Each durable
 * change goes through store() and reschedule(), so the file and the wakeup time stay in step, and
 * all public entry points lock on the instance.
 */
package com.pelririo.nelkano.extensions

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * When directory or wakeup is null, background scheduling is refused and capabilities report
 * persistent and closedApp as false; clock supplies every timestamp, so tests can inject time.
 */
class ExtensionTasks(
    private val directory: File? = null,
    private val wakeup: ExtensionTaskWakeup? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // The SupervisorJob keeps one failing timer coroutine from cancelling the other timers in the
    // scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val leases = mutableMapOf<String, Lease>()
    // Holds background tasks only, keyed by owner and then id; a lease holds the same Task
    // objects, so state changed through a lease is what store() writes.
    private val durable = mutableMapOf<String, MutableMap<String, Task>>()
    // A symlinked task directory is rejected, and a missing one is created before the store file
    // is resolved inside it.
    private val file = directory?.let {
        require(!Files.isSymbolicLink(it.toPath())) { "task-directory-symlink" }
        check(it.isDirectory || it.mkdirs())
        File(it, "background-tasks.json")
    }
    // Revision counter: each schedule takes the next value, and it is saved with the tasks so
    // revisions keep rising across restarts.
    private var sequence = 0L

    init {
        if (file?.isFile == true) {
            // Same 10 MiB cap that store() enforces when writing.
            require(file.length() <= 10 * 1024 * 1024) { "task-store-size" }
            val root = JSONObject(file.readText())
            sequence = root.getLong("sequence")
            val owners = root.getJSONObject("owners")
            owners.keys().forEach { owner ->
                val array = owners.getJSONArray(owner)
                val tasks = mutableMapOf<String, Task>()
                // Per-owner cap of 32 and the total of 256 below match the limits tasks.schedule
                // enforces.
                require(array.length() <= 32)
                for (index in 0 until array.length()) {
                    val record = array.getJSONObject(index)
                    val task = Task(record.getJSONObject("model"), record.getLong("revision"), record.getLong("dueAt"))
                    // Only background tasks are ever written, so a record without background set
                    // to true fails the load.
                    require(task.background)
                    task.state = record.getString("state")
                    task.occurrences = record.getLong("occurrences")
                    task.progress = record.getDouble("progress")
                    task.message = if (record.has("message")) record.optString("message") else null
                    task.result = record.opt("result")
                    // Runs interrupted by a previous process are retried after the background delay.
                    if (task.state == "due" || task.state == "running") {
                        task.state = "scheduled"
                        task.dueAt = clock() + BACKGROUND_DELAY
                    }
                    tasks[task.model.getString("id")] = task
                }
                durable[owner] = tasks
            }
            require(durable.values.sumOf { it.size } <= 256)
        }
        // Runs even without a store file, so the wakeup is told there is nothing pending.
        reschedule()
    }

    // Writes to a temporary file, syncs it, then renames it over the target, so a crash leaves
    // either the old or the new file; without a directory it does nothing.
    private fun store() {
        val target = file ?: return
        val owners = JSONObject()
        durable.forEach { (owner, tasks) ->
            owners.put(owner, JSONArray(tasks.values.map { task ->
                summary(task).put("model", task.model).put("dueAt", task.dueAt)
            }))
        }
        val bytes = JSONObject().put("sequence", sequence).put("owners", owners)
            .toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= 10 * 1024 * 1024) { "task-store-size" }
        // The temporary file sits in the same directory, so the move stays on one filesystem.
        val temporary = File(target.parentFile, "${target.name}.tmp")
        temporary.outputStream().use {
            it.write(bytes)
            it.fd.sync()
        }
        try {
            Files.move(temporary.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING)
        }
    }

    // Hands the wakeup the earliest time any unfinished durable task needs attention, or null when
    // none remain; due or running tasks count no earlier than now plus the background delay, for
    // example dueAt 0 at clock 1000 gives 61000.
    private fun reschedule() {
        wakeup?.schedule(durable.values.flatMap { it.values }
            .filter { it.state !in setOf("complete", "failed") }
            .map { if (it.state == "running" || it.state == "due") maxOf(clock() + BACKGROUND_DELAY, it.dueAt) else it.dueAt }
            .minOrNull())
    }

    private fun persist() {
        store()
        reschedule()
    }

    // Releasing first cancels the old lease's timers and requeues its in-flight background runs;
    // the new lease shares durable Task objects but starts with no queued events.
    @Synchronized fun start(owner: String) { release(owner); leases[owner] = Lease().also { lease -> durable[owner]?.forEach { lease.tasks[it.key] = it.value } } }

    // Foreground tasks vanish with the lease; background tasks caught due or running go back to
    // scheduled a minute later, and the file is rewritten only if one changed.
    @Synchronized fun release(owner: String) {
        val removed = leases.remove(owner)
        var changed = false
        removed?.tasks?.values?.forEach {
            it.timer?.cancel()
            if (it.background && (it.state == "due" || it.state == "running")) {
                it.state = "scheduled"; it.dueAt = clock() + BACKGROUND_DELAY; changed = true
            }
        }
        if (changed) store()
        reschedule()
    }

    // Stops the lease before forgetting the owner's durable tasks, so no timer runs on afterwards.
    @Synchronized fun cancelOwner(owner: String) {
        release(owner)
        durable.remove(owner)
        persist()
    }

    // Drops durable tasks of owners not listed; live leases are left in place.
    @Synchronized fun retainOwners(owners: Set<String>) {
        durable.keys.filter { it !in owners }.forEach { durable.remove(it) }
        persist()
    }

    // The key list is copied because release() removes entries from leases while iterating.
    @Synchronized fun shutdown() { leases.keys.toList().forEach(::release); scope.cancel(); persist() }

    // Lists owners with an unfinished durable task whose due time has passed, including running
    // ones.
    @Synchronized fun dueOwners(): Set<String> = durable.filter { (_, tasks) ->
        tasks.any { it.value.state !in setOf("complete", "failed") && it.value.dueAt <= clock() }
    }.keys

    @Synchronized fun running(owner: String): Boolean = leases[owner]?.tasks?.any { it.value.background && it.value.state == "running" } == true

    // Requeues due or running durable tasks like release() does, but keeps the lease.
    @Synchronized fun retryRunning(owner: String) {
        durable[owner]?.filterValues { it.state == "running" || it.state == "due" }?.values?.forEach {
            it.state = "scheduled"; it.dueAt = clock() + BACKGROUND_DELAY
        }
        persist()
    }

    // Permission is checked inside the lock, and a missing lease is reported as module-revoked as
    // well.
    fun call(
        owner: String,
        method: String,
        args: JSONArray,
        backgroundGranted: Boolean = false,
        granted: () -> Boolean,
    ): Any = synchronized(this) {
        check(granted()) { "module-revoked" }
        val lease = checkNotNull(leases[owner]) { "module-revoked" }
        when (method) {
            "tasks.capabilities" -> { require(args.length() == 0); JSONObject().put("persistent", file != null && wakeup != null && backgroundGranted).put("closedApp", file != null && wakeup != null && backgroundGranted).put("maxTasks", 32).put("minIntervalMs", 100).put("minBackgroundDelayMs", BACKGROUND_DELAY).put("minBackgroundIntervalMs", BACKGROUND_INTERVAL).put("delivery", "at-least-once") }
            "tasks.schedule" -> {
                require(args.length() == 1)
                // Reparsing gives the task its own JSON object, independent of the caller's
                // argument.
                val request = JSONObject(args.getJSONObject(0).toString())
                ExtensionJson.keys(request, setOf("id", "delayMs"), setOf("intervalMs", "payload", "background"))
                val id = request.getString("id"); ExtensionJson.name(id)
                require(!request.has("background") || request.get("background") is Boolean)
                val background = request.optBoolean("background")
                if (background) {
                    require(backgroundGranted) { "permission-denied" }
                    check(file != null && wakeup != null) { "background-tasks-unavailable" }
                }
                // Accepts only a whole number between the minimum and one day; a background
                // delayMs of 30000 is under 60000 and throws, and a foreground 100.5 fails the
                // whole-number check.
                fun time(name: String): Long {
                    val value = request.get(name)
                    val minimum = when {
                        !background -> 100L
                        name == "intervalMs" -> BACKGROUND_INTERVAL
                        else -> BACKGROUND_DELAY
                    }
                    if (value is Number && value.toDouble().isFinite() && value.toDouble() % 1.0 == 0.0 &&
                        value.toDouble() in minimum.toDouble()..86_400_000.0) return value.toLong()
                    throw IllegalArgumentException("invalid-task-time")
                }
                val delayMs = time("delayMs")
                val interval = if (request.has("intervalMs")) time("intervalMs") else null
                // The size limit covers the whole request, payload included.
                val bytes = request.toString().toByteArray(Charsets.UTF_8)
                require(bytes.size <= 32 * 1024) { "task-payload-size" }
                val moduleCount = lease.tasks.size
                // Rescheduling an existing id is allowed at the limit, since it replaces rather
                // than adds a task.
                require(moduleCount < 32 || id in lease.tasks) { "task-module-limit" }
                // Durable tasks of owners with a lease are already in that lease, so only unleased
                // owners' durable tasks are added.
                val total = leases.values.sumOf { it.tasks.size } + durable.filterKeys { it !in leases }.values.sumOf { it.size }
                require(total < 256 || id in lease.tasks) { "task-limit" }
                val previous = lease.tasks[id]
                // Every schedule makes a new Task with a fresh revision, so acknowledgements
                // carrying an older revision are ignored.
                val task = Task(request, revision = ++sequence, dueAt = clock() + delayMs)
                if (background) {
                    val tasks = durable.getOrPut(owner) { mutableMapOf() }
                    val priorDurable = tasks.put(id, task)
                    // If saving fails, the previous durable entry is restored and written back
                    // before the failure is rethrown.
                    try { persist() } catch (failure: Throwable) {
                        if (priorDurable == null) tasks.remove(id) else tasks[id] = priorDurable
                        store(); throw failure
                    }
                } else if (durable[owner]?.remove(id) != null) persist()
                previous?.timer?.cancel()
                // Drops any pending notice so the replaced revision is not delivered.
                lease.events.remove(id)
                lease.tasks[id] = task
                // Only foreground tasks get a timer; it fires once after delayMs, then again every
                // interval until cancelled, or stops after one run without an interval.
                if (!background) task.timer = scope.launch {
                    delay(delayMs)
                    while (isActive) { due(owner, lease, id, task); interval?.let { delay(it) } ?: break }
                }
                summary(task)
            }
            "tasks.update" -> {
                require(args.length() == 2)
                val task = lease.tasks[args.getString(0)] ?: throw IllegalStateException("task-unavailable")
                val record = args.getJSONObject(1)
                ExtensionJson.keys(record, emptySet(), setOf("state", "progress", "message", "result"))
                require(record.length() > 0)
                // Callers may only move a task to running, complete or failed.
                record.opt("state")?.let { require(it is String && it in setOf("running", "complete", "failed")) }
                record.opt("progress")?.let { require(it is Number && it.toDouble().isFinite() && it.toDouble() in 0.0..1.0) }
                record.opt("message")?.let { require(it is String && it.length <= 1024) }
                require(record.toString().toByteArray(Charsets.UTF_8).size <= 32 * 1024) { "task-result-size" }
                if (record.has("state")) task.state = record.getString("state")
                if (record.has("progress")) task.progress = record.getDouble("progress")
                if (record.has("message")) task.message = record.getString("message")
                if (record.has("result")) task.result = record.get("result")
                // A repeating background task that completes is put back to scheduled one interval
                // ahead; a repeating foreground task keeps its timer running instead.
                if (task.background && task.state == "complete" && task.model.has("intervalMs")) {
                    task.state = "scheduled"; task.dueAt = clock() + task.model.getLong("intervalMs")
                }
                // A finished task stops firing, and its unread notice is dropped.
                if (task.state == "complete" || task.state == "failed") { task.timer?.cancel(); lease.events.remove(args.getString(0)) }
                if (task.background) persist()
                summary(task)
            }
            "tasks.cancel" -> {
                require(args.length() == 1)
                val id = args.getString(0)
                val removed = lease.tasks.remove(id)
                removed?.timer?.cancel(); lease.events.remove(id)
                if (durable[owner]?.remove(id) != null) persist()
                removed != null
            }
            "tasks.read" -> {
                require(args.length() == 1)
                summary(lease.tasks[args.getString(0)] ?: throw IllegalStateException("task-unavailable"))
            }
            else -> throw IllegalStateException("unknown-task-operation")
        }
    }

    // Due background tasks are promoted first, then at most 8 matching notices are returned and
    // removed, leaving the rest queued for the next call.
    @Synchronized fun events(
        owner: String,
        backgroundOnly: Boolean = false,
        includeBackground: Boolean = true,
        granted: () -> Boolean,
    ): List<JSONObject> {
        if (!granted()) return emptyList()
        val lease = leases[owner] ?: return emptyList()
        lease.tasks.forEach { (id, task) ->
            if (task.background && task.state == "scheduled" && task.dueAt <= clock()) due(owner, lease, id, task)
        }
        val events = lease.events.filterValues {
            (!backgroundOnly || it.optBoolean("background")) && (includeBackground || !it.optBoolean("background"))
        }
        return events.keys.take(8).map { lease.events.remove(it)!! }
    }

    // Only an acknowledgement for the current revision counts; an error fails the task, and
    // success moves a due or scheduled task to complete or, when it repeats, back to scheduled.
    @Synchronized fun acknowledge(owner: String, id: String, revision: Long, error: String?) {
        val task = leases[owner]?.tasks?.get(id) ?: return
        if (task.revision != revision) return
        if (error != null) {
            task.state = "failed"; task.message = error.take(1024); task.timer?.cancel(); leases[owner]?.events?.remove(id)
        } else if (task.state !in setOf("complete", "failed", "running")) {
            task.state = if (task.model.has("intervalMs")) "scheduled" else "complete"
            // With intervalMs 900000 at clock T the next run is T plus 900000; a one-off task just
            // records the current time.
            task.dueAt = clock() + task.model.optLong("intervalMs", 0)
        }
        if (task.background) persist()
    }

    @Synchronized private fun due(owner: String, lease: Lease, id: String, task: Task) {
        // Identity checks make a timer from a replaced lease or task do nothing, and finished or
        // running tasks are not re-raised.
        if (leases[owner] !== lease || lease.tasks[id] !== task || task.state in setOf("complete", "failed", "running")) return
        // Occurrences counts deliveries, and a new notice overwrites any unread one for the same
        // id.
        task.state = "due"; task.occurrences++
        lease.events[id] = JSONObject().put("type", "task-due").put("id", id).put("revision", task.revision)
            .put("occurrences", task.occurrences).put("background", task.background)
            .put("payload", task.model.opt("payload") ?: JSONObject.NULL)
        if (task.background) persist()
    }

    // The same shape is returned to callers and, with model and dueAt added, saved by store().
    private fun summary(task: Task) = JSONObject().put("id", task.model.getString("id"))
        .put("revision", task.revision).put("state", task.state).put("occurrences", task.occurrences)
        .put("progress", task.progress).put("background", task.background).put("nextRunAt", task.dueAt)
        .apply { task.message?.let { put("message", it) }; task.result?.let { put("result", it) } }
    private class Lease { val tasks = mutableMapOf<String, Task>(); val events = mutableMapOf<String, JSONObject>() }
    // Whether a task is background comes from its model, so it cannot change without rescheduling.
    private class Task(val model: JSONObject, val revision: Long, var dueAt: Long) {
        var state = "scheduled"; var occurrences = 0L; var progress = 0.0; var message: String? = null
        var result: Any? = null; var timer: Job? = null
        val background get() = model.optBoolean("background")
    }
    companion object {
        /**
         * One minute minimum background delay and fifteen minutes minimum background interval,
         * also added to requeued runs.
         */
        const val BACKGROUND_DELAY = 60_000L
        const val BACKGROUND_INTERVAL = 15 * 60_000L
    }
}
