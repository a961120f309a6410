/*
 * Groups thin wrappers around Android and Java constructors and a path check, plus three empty
 * methods; each wrapper returns exactly what the wrapped call returns.
 */
package com.pelririo.nelkano.modular

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Path
import java.util.zip.ZipFile

internal object PlatformCallWrappers {
    /**
     * Notification.Builder(context, channelId) needs API 26 or later; the channel id must match a
     * channel registered with the system.
     */
    fun createNotificationBuilder(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    fun createNotificationChannel(channelId: String, name: CharSequence?, importance: Int): NotificationChannel {
        // importance takes the NotificationManager importance levels, and the channel still has to
        // be registered with the system before notifications can use it.
        return NotificationChannel(channelId, name, importance)
    }

    /**
     * Path.startsWith compares whole name elements, not characters, so /a/bc is not under /a/b.
     */
    fun isPathUnder(path: Path, prefix: Path): Boolean {
        // Paths are not normalized, so /a/b/../c still counts as under /a/b.
        return path.startsWith(prefix)
    }

    fun noOp() {
    }

    fun noOp1() {
    }

    fun noOp2() {
    }

    /**
     * The charset decodes entry names and comments that are not flagged as UTF-8.
     */
    fun openZipFile(file: File, charset: Charset): ZipFile {
        // The caller owns the returned ZipFile and must close it.
        return ZipFile(file, charset)
    }
}
