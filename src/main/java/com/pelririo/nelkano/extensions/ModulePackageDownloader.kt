/*
 * Downloads a catalog module release into a temporary file under root, checks its size and SHA-256
 * digest, and returns that file. validateSession decides whether the release needs session
 * credentials and confirms that the account's session revision still matches the catalog. download
 * calls it before the first request, again after a 401 refresh, and once more before returning.
 * Each transport.get callback handles one response: it either returns a redirect URL for the loop
 * to follow or writes the body and returns null. A lock, a flag and a latch let cancellation wait
 * for an active writer before the temp file is deleted.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.CatalogModuleRelease
import com.pelririo.nelkano.application.ModuleCatalogAccount
import com.pelririo.nelkano.application.ModuleCatalogCredentials
import com.pelririo.nelkano.application.ModuleCatalogException
import com.pelririo.nelkano.application.ModuleTransferProgress
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ModulePackageDownloader(
    private val root: File,
    private val transport: ModuleHttpTransport,
    private val account: ModuleCatalogAccount?
) {
    /**
     * Uses ModuleSecureHttpTransport as the default transport when none is given.
     */
    constructor(root: File, account: ModuleCatalogAccount? = null) : this(root, ModuleSecureHttpTransport(), account)

    constructor(root: File, transport: ModuleHttpTransport) : this(root, transport, null)

    /**
     * Private signal thrown out of the response callback so the loop's catch can refresh
     * credentials once and retry.
     */
    private class Unauthorized : Exception()

    @Throws(ModuleCatalogException::class)
    suspend fun validateSession(release: CatalogModuleRelease): ModuleCatalogCredentials? {
        // Any mode other than these two throws IllegalArgumentException, which download reports as
        // its generic failure.
        require(release.downloadAuth in setOf("none", "session"))
        if (release.downloadAuth == "none") return null
        val account = account ?: throw ModuleCatalogException("Inicia sesión con una cuenta Tester para descargar este módulo.")
        val credentials = account.catalogCredentials()
        if (credentials.bearer == null) throw ModuleCatalogException("Inicia sesión con una cuenta Tester para descargar este módulo.")
        // All three revisions must agree: for example, release 5 and credentials 5 but account now
        // at 6 still throws.
        if (release.sessionRevision == null || release.sessionRevision != credentials.revision || account.catalogRevision.value != credentials.revision) {
            throw ModuleCatalogException("La sesión ha cambiado. Vuelve a abrir el catálogo.")
        }
        return credentials
    }

    suspend fun download(release: CatalogModuleRelease, progress: (ModuleTransferProgress) -> Unit): File {
        // Captured so the response callback can check cancellation against this coroutine's job.
        val context = coroutineContext
        val writerGate = Any()
        val writerClosed = CountDownLatch(1)
        var writerStarted = false
        var tempFile: File? = null
        try {
        require(release.available)
        // Sizes outside 1 to 33,554,432 bytes are rejected before any request.
        require(release.sizeBytes in 1..33_554_432L)
        require(release.sha256.matches(Regex("[0-9a-f]{64}")))
        val url = requireNotNull(release.downloadUrl)
        var credentials = validateSession(release)
        // Session downloads go through sessionDownload with the module id and version, and public
        // ones through the https policy.
        var currentUrl = if (release.downloadAuth == "session") ModuleNetworkPolicy.sessionDownload(url, release.moduleId, release.version) else ModuleNetworkPolicy.https(url)
        val directory = root.canonicalFile
        // require(false) throws, and the generic handler turns that into the generic download
        // error.
        if (!directory.isDirectory && !directory.mkdirs()) require(false)
        val temp = File.createTempFile("module-", ".nelkmod", directory).also { tempFile = it }
        // Checks that the canonical temp file sits directly in the canonical root.
        require(temp.canonicalFile.parentFile == directory)
        progress(ModuleTransferProgress(0, release.sizeBytes))
        var redirects = 0
        var retried = false
        // Each pass makes one request and ends with a redirect target, a completed download or a
        // thrown error.
        while (true) {
            try {
                coroutineContext.ensureActive()
                val currentCredentials = credentials
                val result = transport.get(
                    currentUrl,
                    buildMap {
                        put("Accept", "application/octet-stream")
                        currentCredentials?.bearer?.let { put("Authorization", "Bearer $it") }
                    }
                ) { response ->
                    if (currentCredentials != null && (account == null || account.catalogRevision.value != currentCredentials.revision)) {
                        throw ModuleCatalogException("La sesión ha cambiado. Vuelve a abrir el catálogo.")
                    }
                    when {
                        // A 401 without credentials falls through to the else branch and becomes
                        // the generic failure.
                        response.status == 401 && currentCredentials != null -> throw Unauthorized()
                        response.status == 403 || response.status == 404 -> throw ModuleCatalogException(
                            "El módulo no está disponible para tu cuenta. Actualiza el catálogo."
                        )
                        response.status == 429 || response.status == 503 -> throw ModuleCatalogException(
                            "El alojamiento del módulo no está disponible. Inténtalo más tarde.",
                            moduleRetryAfterSeconds(response.header("Retry-After"), System.currentTimeMillis())
                        )
                        response.status in setOf(301, 302, 303, 307, 308) -> {
                            // Credentials are never sent to a redirect target.
                            if (currentCredentials != null) throw ModuleCatalogException("La descarga privada no puede redirigirse a otro destino.")
                            // Because redirects starts at 0, four redirects are followed and a
                            // fifth redirect response fails.
                            require(redirects < 4)
                            val location = response.header("Location") ?: error("redirect")
                            // Rejects a Location that carries user info or a fragment.
                            require(URI(location).run { rawUserInfo == null && rawFragment == null })
                            // The resolved target is returned from the callback and becomes
                            // currentUrl for the next pass.
                            return@get ModuleNetworkPolicy.https((currentUrl.resolve(location) ?: error("redirect")).toString())
                        }
                        response.status == 200 -> response.length.also { length ->
                            require(length < 0 || length == release.sizeBytes)
                            val digest = MessageDigest.getInstance("SHA-256")
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            var written = 0L
                            // Under the lock, cancellation either happens before the flag is set,
                            // so no writer starts, or the handler sees the flag and waits on the
                            // latch.
                            synchronized(writerGate) {
                                context.ensureActive()
                                // Set under the gate so the cancellation handler knows
                                // whether a writer may still hold the temp file.
                                writerStarted = true
                            }
                            try {
                                temp.outputStream().use { stream ->
                                    while (true) {
                                        context.ensureActive()
                                        // The session is checked before every chunk, so a revision
                                        // change stops a private download partway.
                                        if (currentCredentials != null && (account == null || account.catalogRevision.value != currentCredentials.revision)) {
                                            throw ModuleCatalogException("La sesión ha cambiado. Vuelve a abrir el catálogo.")
                                        }
                                        val count = response.body.read(buffer)
                                        if (count < 0) break
                                        written += count
                                        // Checked before the write, so bytes past the declared
                                        // size never reach the file.
                                        require(written <= release.sizeBytes && written <= 33_554_432L)
                                        stream.write(buffer, 0, count)
                                        digest.update(buffer, 0, count)
                                        progress(ModuleTransferProgress(written, release.sizeBytes))
                                    }
                                }
                            } finally {
                                // Tells the cancellation handler the file is no longer being written.
                                writerClosed.countDown()
                            }
                            // A body that ends early fails here even though every chunk passed the
                            // bound check.
                            require(written == release.sizeBytes)
                            // Masking with 255 gives the unsigned byte, so -1 formats as "ff",
                            // which matches the lowercase hex checked earlier.
                            require(digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) } == release.sha256)
                        }
                        else -> require(false)
                    }
                    // Null tells the loop that the file was written and verified.
                    null
                }
                if (result == null) break
                redirects++
                currentUrl = result
            } catch (unauthorized: Unauthorized) {
                val acquired = account
                // Only one credential refresh is allowed, and only when an account exists.
                if (retried || acquired == null) throw ModuleCatalogException("La sesión ha caducado. Inicia sesión de nuevo para descargar el módulo.")
                // The true argument asks for fresh credentials, which validateSession then checks
                // again.
                acquired.catalogCredentials(true)
                credentials = validateSession(release)
                retried = true
            }
        }
        // The session may have changed during the download; check it again before
        // handing out the file.
        coroutineContext.ensureActive()
        // The result is discarded; it is called only so a changed session throws.
        validateSession(release)
        return temp
        } catch (error: CancellationException) {
            // NonCancellable lets the cleanup run in a cancelled coroutine, and IO suits the
            // blocking latch wait.
            withContext(NonCancellable + Dispatchers.IO) {
                // Let a running writer finish before its file is deleted.
                val started = synchronized(writerGate) { writerStarted }
                // The wait is capped at 25 seconds, and deletion is attempted even if the writer
                // has not closed by then.
                if (started) writerClosed.await(25L, TimeUnit.SECONDS)
                tempFile?.delete()
            }
            // Rethrowing keeps the coroutine cancelled instead of turning cancellation into a
            // download error.
            throw error
        } catch (error: ModuleCatalogException) {
            // Catalog errors keep their own message and retry hint.
            tempFile?.delete()
            throw error
        } catch (failure: Exception) {
            tempFile?.delete()
            // Everything else, including failed require checks and digest mismatches, becomes one
            // generic retryable message.
            throw ModuleCatalogException("No se pudo descargar o verificar el módulo. Inténtalo de nuevo.")
        }
    }
}
