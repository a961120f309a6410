/*
 * Makes sure the security provider named "BC" can serve AES/CBC/PKCS7Padding and SHA-1. It keeps a
 * present BouncyCastleProvider or any "BC" provider that offers both, and otherwise installs a
 * fresh BouncyCastleProvider in the old one's slot. prepare is synchronized, so concurrent callers
 * cannot interleave the remove and insert steps.
 */
package steam.android

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.Provider
import java.security.Security

import javax.crypto.Cipher

import org.bouncycastle.jce.provider.BouncyCastleProvider

internal object SteamDownloadCrypto {
    @Synchronized
    fun prepare() {
        val provider = Security.getProvider("BC")
        if (provider is BouncyCastleProvider) return
        if (provider != null) {
            try {
                Cipher.getInstance("AES/CBC/PKCS7Padding", provider.name)
                MessageDigest.getInstance("SHA-1", provider.name)
                return
            } catch (_: GeneralSecurityException) {
            }
        }
        val replacement = BouncyCastleProvider()
        // indexOf is 0-based while insertProviderAt is 1-based: "BC" at index 2 gives position 3.
        // With no "BC" provider, -1 + 1 gives 0.
        val position = Security.getProviders().indexOf(provider) + 1
        Security.removeProvider(replacement.name)
        try {
            // Takes the old provider's slot, or goes last when there was none.
            check(
                Security.insertProviderAt(replacement, position.takeIf { it != 0 } ?: Int.MAX_VALUE) > 0,
            )
        } catch (error: RuntimeException) {
            // Restores the removed provider at its former position before rethrowing, so a failed
            // install does not leave "BC" missing.
            provider?.let { Security.insertProviderAt(it, position) }
            throw error
        }
    }
}
