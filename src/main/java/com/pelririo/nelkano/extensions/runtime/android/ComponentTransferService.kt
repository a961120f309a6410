/*
 * Mirrors ComponentTransfers.current in a foreground notification. Each start command records the
 * transfer id, posts the notification and restarts a 500 ms polling loop on the main thread, which
 * re-posts only when the Transfer value changes. A cancel intent comes through the same
 * onStartCommand and asks ComponentTransfers to stop the transfer. The loop stops the service once
 * no transfer is current. A timeout or destruction marks the tracked transfer paused and releases
 * the wake lock.
 */
package com.pelririo.nelkano.extensions.runtime.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

/**
 * Foreground service that shows the progress of the current component transfer in a notification, offers cancelling it and holds a
 * partial wake lock while the transfer runs.
 */
internal class ComponentTransferService : Service() {
    private companion object {
        const val channel = "module-transfers"
        const val cancelAction = "nelkano.transfer.CANCEL"
        const val notificationId = 34087
    }

    private val handler = Handler(Looper.getMainLooper())
    private val notifications by lazy { getSystemService(NotificationManager::class.java)!! }
    /**
     * The lock is not reference counted, so acquires from several start commands are all undone by
     * the single release in onDestroy.
     */
    private val transferWakeLock by lazy {
        getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:module-transfer").apply {
            setReferenceCounted(false)
        }
    }
    private var id: String? = null
    private var displayed: ComponentTransfers.Transfer? = null
    /**
     * The newest startId is kept so that stopSelf(latestStart) stops the service only if no newer
     * start command has arrived since.
     */
    private var latestStart = 0
    private val refresh = object : Runnable {
        override fun run() {
            val transfer = ComponentTransfers.current
            // If a different transfer is now current, the loop ends without stopping the service
            // and the notification stays as it was last shown.
            if (transfer == null) stopSelf(latestStart) else if (transfer.id != id) return else {
                // Comparing with equals means the notification is reposted only when the snapshot
                // changes, not on every 500 ms tick.
                if (displayed != transfer) {
                    displayed = transfer
                    notifications.notify(notificationId, notification(transfer))
                }
                handler.postDelayed(this, 500)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        latestStart = startId
        val id = intent?.getStringExtra("id")
        if (intent?.action == cancelAction) {
            ComponentTransfers.stop(id, "cancelled")
            // If no transfer is tracked yet, nothing else would stop the service. Otherwise the
            // running loop picks up the change.
            if (this.id == null) stopSelf(startId)
            return START_NOT_STICKY
        }
        this.id = id
        // This is null when the intent's id does not match the current transfer. The notification
        // then shows the app label and an indeterminate bar.
        val transfer = ComponentTransfers.current?.takeIf { it.id == id }
        if (Build.VERSION.SDK_INT >= 26) notifications.createNotificationChannel(NotificationChannel(channel, getString(R.string.component_transfer_channel), NotificationManager.IMPORTANCE_LOW))
        startForeground(
            notificationId,
            notification(transfer),
        )
        // The lock is taken only for a matched transfer, with a 6 h timeout (6×60×60×1000 =
        // 21,600,000 ms), so it expires even if onDestroy never runs.
        if (transfer != null) transferWakeLock.acquire(6 * 60 * 60 * 1000L)
        displayed = transfer
        // Removing the callback first keeps repeated start commands from running two polling loops
        // at once.
        handler.removeCallbacks(refresh)
        refresh.run()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onTimeout(startId: Int, fgsType: Int) {
        // The foreground service time limit was reached; the transfer is paused.
        ComponentTransfers.stop(id, "paused")
        stopSelf(startId)
    }

    override fun onDestroy() {
        handler.removeCallbacks(refresh)
        ComponentTransfers.stop(id, "paused")
        if (transferWakeLock.isHeld) transferWakeLock.release()
        super.onDestroy()
    }

    private fun notification(transfer: ComponentTransfers.Transfer?): Notification {
        val location = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, channel) else Notification.Builder(this)
        // This is true only for an existing transfer with upload false; a null transfer gets the
        // uploading text and icon.
        val download = transfer?.upload == false
        val title = transfer?.title ?: applicationInfo.loadLabel(packageManager)
        val text = getString(
            when {
                transfer?.stop == "cancelled" -> R.string.component_transfer_cancelling
                download -> R.string.component_transfer_downloading
                else -> R.string.component_transfer_uploading
            },
        )
        // With no transfer or a null percent this is -1, which gives an indeterminate bar at 0; a
        // percent of 42 shows 42 of 100.
        val progress = transfer?.percent ?: -1
        location.setSmallIcon(if (download) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_upload)
            .setContentTitle(title).setContentText(text).setOnlyAlertOnce(true).setOngoing(true)
            .setProgress(100, progress.coerceAtLeast(0), progress < 0)
        packageManager.getLaunchIntentForPackage(packageName)?.let { intent ->
            location.setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE))
        }
        // The cancel action is offered only while the transfer is cancellable and not already
        // stopping.
        if (transfer?.cancellable == true && transfer.stop == null) {
            // PendingIntent matching compares the data Uri but not extras. Putting the id in the
            // Uri therefore gives each transfer its own cancel intent instead of reusing one with
            // a stale id.
            val cancel = Intent(this, ComponentTransferService::class.java).setAction(cancelAction).setData(Uri.fromParts("nelkano-transfer", transfer.id, null)).putExtra("id", transfer.id)
            location.addAction(
                Notification.Action.Builder(
                    null,
                    getString(android.R.string.cancel),
                    PendingIntent.getService(this, notificationId, cancel, PendingIntent.FLAG_IMMUTABLE),
                ).build(),
            )
        }
        return location.build()
    }
}
