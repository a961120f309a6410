/*
 * Connects the shared HTTP update client to Android. At construction it describes the installed
 * app (package, a platform chosen from the supported ABIs, version and build), picks the identity
 * that releases are looked up under, and creates one HttpAppUpdates. latest() queries only on
 * arm64. download and install run only when the lookup identity is the installed one. install
 * first checks the artifact, package name, version and signers off the main thread. Then, on the
 * main thread, it either opens the unknown-sources settings screen and returns false, or launches
 * the installer and returns true.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.pelririo.nelkano.application.AppInstallation
import com.pelririo.nelkano.application.AppRelease
import com.pelririo.nelkano.application.AppUpdatePort
import com.pelririo.nelkano.application.HttpAppUpdates
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidAppUpdates(
    private val context: Context,
    version: String,
    build: Long,
    devUpdateOrigin: String = "",
) : AppUpdatePort {
    /**
     * isDev is true only for this exact package name, and it decides both whether a dev origin is
     * allowed and whether the lookup identity is rewritten.
     */
    private val isDev = context.packageName == "com.pelririo.nelkano.modular.dev"
    override val installed = AppInstallation(
        appId = context.packageName,
        platform = if ("arm64-v8a" in Build.SUPPORTED_ABIS) "android-arm64" else "android-x86_64",
        version = version,
        build = build,
    )
    // Dev builds without their own update origin look up releases under the regular package name.
    override val updateIdentity = if (isDev && devUpdateOrigin.isEmpty()) {
        installed.copy(appId = "com.pelririo.nelkano.modular")
    } else {
        installed
    }
    private val http: HttpAppUpdates
    init {
        // A non-empty devUpdateOrigin on any other package fails here with
        // IllegalArgumentException.
        require(devUpdateOrigin.isEmpty() || isDev)
        // The setting nelkano.update.origin points any package at another update host (a local
        // server on this machine); like a dev origin, it may be loopback http.
        val origin = devUpdateOrigin.ifEmpty { System.getProperty("nelkano.update.origin").orEmpty() }
        // The last argument is true exactly when an override origin, either the dev one or the
        // system property, was given; otherwise the default host is used.
        http = HttpAppUpdates(updateIdentity, File(context.cacheDir, "app-updates"), origin.ifEmpty { "https://updates.example" }, origin.isNotEmpty())
    }

    override suspend fun latest() = if (installed.platform == "android-arm64") http.latest() else null
    override suspend fun download(
        release: AppRelease,
        progress: (Long) -> Unit,
    ) = run {
        // When a dev build borrows the regular package's identity, this throws
        // IllegalStateException, so such builds can check for releases but never download them.
        check(updateIdentity == installed)
        http.download(release, progress)
    }

    override suspend fun install(release: AppRelease, artifact: String): Boolean = run {
        check(updateIdentity == installed)
        val installer = withContext(Dispatchers.IO) {
        val file = http.verifiedArtifact(artifact, release)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val info = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: error("APK inválida")
        val current = context.packageManager.getPackageInfo(context.packageName, flags)
        // The build and version name must equal the release metadata exactly, not merely be newer;
        // versionCode stands in for longVersionCode before P.
        require(info.packageName == context.packageName && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()) == release.installation.build && info.versionName == release.installation.version)
        // Signers are compared as sets of certificate strings, and an empty candidate set is
        // refused even if the current app also reports none.
        val candidate = signers(info); require(candidate.isNotEmpty() && candidate == signers(current)) { "La firma no corresponde a Nelkano" }
        AndroidUpdateInstaller.intent(context, file, release.bytes, release.sha256)
        }
        withContext(Dispatchers.Main) {
            // On O and later, without install permission the user is sent to this app's
            // unknown-sources screen and no installer is launched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
                context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); false
            } else {
                AndroidUpdateInstaller.launch(context, installer)
                true
            }
        }
    }

    private fun signers(info: PackageInfo): Set<String> {
        // A missing signingInfo or signatures array yields an empty set.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else info.signatures
        return signatures?.map { it.toCharsString() }?.toSet() ?: emptySet()
    }
}
