/*
 * Manages opt-in community message notifications. Opt-in, owner, device and binding ids persist in
 * private shared preferences. sync runs under a mutex: it resets state when the signed-in account
 * changes, then registers the Firebase token, or a null token when alerts are off, with the
 * community backend. show posts an alert only if opt-in, the system settings, the owner and the
 * binding all match what sync stored, so sync must run for the current account first. The
 * companion turns a tapped alert's intent back into a validated id.
 */
package com.pelririo.nelkano.modular

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessaging
import com.pelririo.nelkano.platform.android.AndroidCommunity
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CommunityNotifications(private val context: Context) {
    private val preferences = context.getSharedPreferences("community_notification_registration", Context.MODE_PRIVATE)

    /**
     * Compared with syncedAt set to zero, so equality covers only owner, ids and token.
     */
    private data class Registration(
        val owner: Int, val device: String, val binding: String,
        val token: String?, val syncedAt: Long = 0L
    )
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    private val lock = Mutex()
    /**
     * Held only in memory, so the first sync in a new process always reaches the backend.
     */
    private var lastSync: Registration? = null

    fun enable() {
        createChannel()
        preferences.edit().putBoolean("optedIn", true).apply()
    }

    /**
     * On API 26+ the channel is created first so the channel settings screen has a channel to
     * open.
     */
    fun settingsIntent(): Intent = if (Build.VERSION.SDK_INT >= 26) {
        createChannel()
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channel)
    } else {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
    }

    fun optedIn(): Boolean = preferences.getBoolean("optedIn", false)

    /**
     * Returns false if any of these is off: the runtime permission on 33+, app-wide notifications,
     * or the channel on 26+ set to IMPORTANCE_NONE.
     */
    private fun enabled(): Boolean {
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        if (!manager.areNotificationsEnabled()) return false
        return Build.VERSION.SDK_INT < 26 ||
            manager.getNotificationChannel(channel)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    suspend fun sync(community: AndroidCommunity) = lock.withLock {
        val account = community.currentAccountUid()
        val owner = account ?: 0
        // A signed-out account counts as owner 0. If the token cannot be deleted, the old owner
        // stays stored and the next sync retries, though shown alerts are already cancelled.
        if (owner != preferences.getInt("owner", 0)) {
            cancelShownAlerts()
            if (preferences.getBoolean("registered", false) && !deleteFirebaseToken()) {
                return@withLock
            }
            lastSync = null
            // Dropping the binding forces a new one below, so show rejects alerts bound to the
            // previous owner.
            preferences.edit().putInt("owner", owner).remove("binding").remove("registered").apply()
        }
        val uid = account ?: return@withLock
        // The device id is made once and kept across owner changes.
        val device = preferences.getString("device", null) ?: id().also {
            preferences.edit().putString("device", it).apply()
        }
        val binding = preferences.getString("binding", null) ?: id().also {
            preferences.edit().putString("binding", it).apply()
        }
        val enabled = optedIn() && enabled()
        val previous = lastSync
        // A disabled user is still sent once, with a null token, if something was registered or
        // the last sync was for this uid.
        if (!enabled && previous?.owner != uid && !preferences.getBoolean("registered", false)) return@withLock
        // A failed token fetch aborts without touching lastSync or the registered flag.
        val token = if (enabled) token() ?: return@withLock else null
        val registration = Registration(uid, device, binding, token)
        // The clock counts from boot, e.g. a sync at 1,000,000 and an identical one at 20,000,000
        // differ by 19,000,000, under 21,600,000, so the second is skipped.
        val now = SystemClock.elapsedRealtime()
        // An unchanged registration is only re-sent after six hours.
        if (previous != null && previous.copy(syncedAt = 0L) == registration && now - previous.syncedAt < 21_600_000L) return@withLock
        community.registerPushDevice(uid, device, binding, token)
        // The token is deleted only after the backend has the null token; if deletion fails,
        // lastSync stays unset so the next sync retries.
        if (!enabled && !deleteFirebaseToken()) return@withLock
        lastSync = registration.copy(syncedAt = now)
        preferences.edit().putBoolean("registered", token != null).apply()
    }

    /**
     * Resumes with null on failure; the isActive check avoids resuming a cancelled continuation.
     */
    private suspend fun token(): String? = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { response ->
            if (continuation.isActive) {
                continuation.resume(if (response.isSuccessful) response.result else null)
            }
        }
    }

    private suspend fun deleteFirebaseToken(): Boolean = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { response ->
            if (continuation.isActive) continuation.resume(response.isSuccessful)
        }
    }

    fun show(alert: String, binding: String, owner: Int, kind: String? = null): Boolean {
        if (!optedIn() || !enabled() ||
            preferences.getInt("owner", 0) != owner ||
            preferences.getString("binding", null) != binding
        ) return false
        createChannel()
        // The kind picks the URI host that the companion parsers expect. Invite and group share
        // the group host, and null or unknown kinds use open.
        val type = when (kind) {
            "invite", "group" -> "group"
            "direct" -> "direct"
            else -> "open"
        }
        val open = Intent(context, MainActivity::class.java)
            .setData(Uri.Builder().scheme(scheme).authority(type).appendPath(alert).build())
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Different alert ids give different data URIs, so each gets its own PendingIntent despite
        // the shared request code 0.
        val target = PendingIntent.getActivity(
            context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            Notification.Builder(context, channel)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(context)
        }
        val title = when (kind) {
            "invite" -> R.string.community_invitation_title
            "group" -> R.string.community_group_notification_title
            else -> R.string.community_notification_title
        }
        val body = if (kind == "invite") R.string.community_invitation_body
        else R.string.community_notification_body
        val notification = builder
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(context.getString(title))
            .setContentText(context.getString(body))
            .setContentIntent(target)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build()
        return try {
            // Each alert id is its own tag under one fixed id, so reposting an alert replaces it.
            // The prefix lets cancelShownAlerts find them.
            manager.notify("$tagPrefix$alert", notificationId, notification)
            true
        } catch (e: SecurityException) {
            false
        }
    }

    private fun cancelShownAlerts() {
        // Only tags with the prefix are cancelled, leaving this app's other notifications in
        // place.
        manager.activeNotifications
            .filter { it.tag?.startsWith(tagPrefix) == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < 26) return
        manager.createNotificationChannel(
            NotificationChannel(
                channel,
                context.getString(R.string.community_notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }

    companion object {
        private const val scheme = "nelkano-chat-alert"
        private const val channel = "community_messages"
        private const val notificationId = 701
        private const val tagPrefix = "community-alert:"
        private val opaqueId = Regex("[a-f0-9]{32}")
        /**
         * A UUID without dashes is 32 lowercase hex characters, which is exactly what opaqueId
         * accepts.
         */
        private fun id(): String = UUID.randomUUID().toString().replace("-", "")
        fun validId(value: String): Boolean = opaqueId.matches(value)
        fun alertFrom(intent: Intent): String? {
            val uri = intent.data?.takeIf { it.scheme == scheme && it.host == "open" }
            return uri?.pathSegments?.singleOrNull()?.takeIf(::validId)
        }
        fun directAlertFrom(intent: Intent): String? {
            val uri = intent.data?.takeIf { it.scheme == scheme && it.host == "direct" }
            return uri?.pathSegments?.singleOrNull()?.takeIf(::validId)
        }
        fun groupAlertFrom(intent: Intent): String? {
            val uri = intent.data?.takeIf { it.scheme == scheme && it.host == "group" }
            return uri?.pathSegments?.singleOrNull()?.takeIf(::validId)
        }
    }
}
