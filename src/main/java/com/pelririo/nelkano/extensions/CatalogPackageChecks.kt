/*
 * Checks that a downloaded module package matches the catalog release it was fetched for. The
 * first mismatch throws IllegalArgumentException with a Spanish user-facing message. The checks
 * run in order: availability, manifest identity, author fingerprint, archive size and hash,
 * platforms, then signed capabilities.
 */
package com.pelririo.nelkano.extensions

import com.pelririo.nelkano.application.CatalogModuleRelease
import org.json.JSONObject

object CatalogPackageChecks {
    fun verify(
        release: CatalogModuleRelease,
        manifest: JSONObject,
        author: String,
        archiveSha256: String,
        archiveSize: Long,
        platform: String,
    ) {
        require(release.available && release.downloadUrl != null) { "Esta versión ya no está disponible" }
        require(
            manifest.getString("id") == release.moduleId &&
                manifest.getString("version") == release.version &&
                manifest.getString("sdkVersion") == release.sdkVersion,
        ) { "La identidad del paquete no coincide con la versión del catálogo" }
        require(author == release.authorFingerprint) { "La firma no pertenece al autor del catálogo" }
        require(archiveSize == release.sizeBytes && archiveSha256 == release.sha256) {
            "El tamaño o la huella del paquete no coinciden con el catálogo"
        }
        // The current platform must be offered, and the manifest's platform set must equal the
        // catalog's exactly, with order and duplicates ignored because sets are compared.
        require(platform in release.platforms && manifest.values("platforms") == release.platforms.toSet()) {
            "Las plataformas del paquete no coinciden con el catálogo"
        }
        require(manifest.values("capabilities") == release.capabilities.toSet()) {
            "Los permisos firmados del paquete no coinciden con el catálogo"
        }
    }

    private fun JSONObject.values(name: String): Set<String> =
        getJSONArray(name).let { array -> List(array.length()) { array.getString(it) }.toSet() }
}
