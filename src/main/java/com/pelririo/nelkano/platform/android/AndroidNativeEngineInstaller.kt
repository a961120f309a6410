/*
 * Decides whether a native engine can be opened on this device and, when it cannot, may send the
 * user to the store page of the engine's package. prepare is the only entry point: an engine
 * without a package id is ready at once; otherwise installed checks, off the main thread, that the
 * package exists and that one of its signing certificates hashes to the expected SHA-256 value.
 * The foreground flag, set at construction or by enterForeground, gates the store request, so an
 * instance created for the background never starts an activity.
 */
package com.pelririo.nelkano.platform.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.pelririo.nelkano.domain.NativeEngineDescriptor
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The platform side of a native engine. An engine that is a library file needs nothing more; an
 * engine shipped as its own Android package must be installed and signed with the certificate
 * its module names. A graph built for background work never asks the user to install anything
 * until it is brought to the foreground.
 */
class AndroidNativeEngineInstaller(context: Context, initialize: Boolean) {
    /**
     * Activities started from the application context need FLAG_ACTIVITY_NEW_TASK, which is why
     * the store intent below adds it.
     */
    private val context = context.applicationContext
    /**
     * Volatile so that an enterForeground call on one thread is seen by prepare running on
     * another.
     */
    @Volatile private var foreground = initialize

    fun enterForeground() {
        foreground = true
    }

    /**
     * True when the engine can be opened now. With [network] set (a new installation) and the
     * app in the foreground, a missing package is requested from the store and false is returned.
     */
    suspend fun prepare(engine: NativeEngineDescriptor, network: Boolean): Boolean {
        val packageId = engine.artifact.packageId ?: return true
        if (withContext(Dispatchers.IO) { installed(packageId, engine.artifact.certificateSha256) }) return true
        if (network && foreground) {
            // A device without a store app has nothing to open; the engine simply stays unavailable.
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageId"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
        return false
    }

    private fun installed(packageId: String, certificateSha256: String?): Boolean {
        val info = try {
            context.packageManager.getPackageInfo(packageId, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (_: PackageManager.NameNotFoundException) {
            return false
        }
        // With no expected hash, any installed package with this id counts as ready. Otherwise
        // each signer's certificate digest is turned into lowercase hex (32 bytes become 64
        // characters) and compared.
        val expected = certificateSha256?.lowercase() ?: return true
        // A package that reports no signing info is treated as not installed.
        val signers = info.signingInfo?.apkContentsSigners ?: return false
        return signers.any { signer ->
            MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).joinToString("") { "%02x".format(it) } == expected
        }
    }
}
