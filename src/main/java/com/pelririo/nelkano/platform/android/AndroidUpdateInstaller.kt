/*
 * Hands a downloaded update APK to a system package installer. intent must run first. It exposes
 * the file through the FileProvider authority "<package>.updates" and re-reads it through that
 * content URI, so the length and SHA-256 are checked on exactly the bytes the provider serves. It
 * then builds an ACTION_VIEW intent carrying a read grant. launch takes that intent, finds
 * matching system-app handlers, grants each one read access explicitly and confirms the grant
 * before starting the activity.
 */
package com.pelririo.nelkano.platform.android

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Process
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest

object AndroidUpdateInstaller {
    fun launch(context: Context, installer: Intent) {
        // The intent must carry a data URI; intent below always sets one.
        val uri = checkNotNull(installer.data)
        val targets = context.packageManager
            .queryIntentActivities(installer, PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo }
            .filter { it.packageName != "android" && it.applicationInfo.flags and
                (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            }
            .distinctBy { it.packageName }
        check(targets.isNotEmpty()) { "No se ha encontrado el instalador de Android" }
        targets.forEach { target ->
            context.grantUriPermission(
                target.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
            // The grant is checked per uid with INVALID_PID, so launch stops with an exception
            // instead of starting an installer that cannot read the APK.
            check(
                context.checkUriPermission(
                    uri,
                    Process.INVALID_PID,
                    target.applicationInfo.uid,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                ) == PackageManager.PERMISSION_GRANTED,
            ) {
                "Android no ha concedido al instalador permiso para leer el APK"
            }
        }
        context.startActivity(installer)
    }

    fun intent(context: Context, file: File, bytes: Long, sha256: String): Intent {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.updates",
            file,
        )
        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        context.contentResolver.openInputStream(uri).use { input ->
            checkNotNull(input) { "No se puede compartir el APK con el instalador" }
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                copied += read
                // Reading stops as soon as the stream exceeds the expected length, rather than
                // hashing an oversized file to the end.
                check(copied <= bytes) { "El APK compartido no coincide con la descarga" }
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, two characters per byte; for example, byte -1 becomes "ff". The expected
        // sha256 therefore has to be lowercase to compare equal.
        val observed = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        // Both must hold: a shorter stream passes the running check above but fails here on
        // length.
        check(copied == bytes && observed == sha256) {
            "El APK compartido no coincide con la descarga"
        }
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .apply {
                // Putting the URI in clipData as well as data lets the read grant flag apply
                // through either field.
                clipData = ClipData.newRawUri("Nelkano update", uri)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
    }
}
