/*
 * Serves a fake AndroidKeyStore provider on the JVM. install registers a Provider under that name
 * whose key store, AES key generator and RSA pair generator resolve to classes here, and uninstall
 * restores the earlier provider. An RSA pair goes from PairGenerator into the shared pairs map,
 * and Store answers it as a private key plus a certificate wrapping the public key. Every other
 * key request falls through to a KeyStore over steam's store. Call install before the code under
 * test asks for the provider. Pairs stay in the map across uninstall.
 */
package com.pelririo.nelkano.ui.screens.community

import android.security.keystore.KeyGenParameterSpec
import com.pelririo.nelkano.steam.TestAndroidKeyStore
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * Test-only stand-in for the device's "AndroidKeyStore" provider that also keeps the community's RSA device pairs
 * (KeyPairGenerator.getInstance("RSA", "AndroidKeyStore"), read back as getKey + getCertificate(alias).publicKey).
 * It widens the steam tests' TestAndroidKeyStore, whose AES keys it still serves, since one JVM holds one provider
 * of that name.
 */
object TestCommunityKeyStore {
    /**
     * Every PairGenerator and Store instance shares this map. The provider creates those instances
     * by reflection, so they can reach no other common state.
     */
    private val pairs = ConcurrentHashMap<String, KeyPair>()

    private var previous: Provider? = null

    /** Puts this provider in place of the current one (steam's, if any) until [uninstall]. */
    fun install() {
        previous = Security.getProvider(NAME)
        // Removal must come first, because Security.addProvider does nothing and returns -1 while
        // a provider of the same name is installed.
        Security.removeProvider(NAME)
        Security.addProvider(object : Provider(NAME, "1.0", "test key store") {
            init {
                // The provider builds these classes by reflection from their names, so each must
                // stay public with a no-argument constructor.
                put("KeyStore.$NAME", Store::class.java.name)
                put("KeyGenerator.AES", TestAndroidKeyStore.Generator::class.java.name)
                put("KeyPairGenerator.RSA", PairGenerator::class.java.name)
            }
        })
    }

    fun uninstall() {
        Security.removeProvider(NAME)
        previous?.let(Security::addProvider)
        previous = null
    }

    class PairGenerator : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias is read from the spec. Any other spec type fails here with
            // ClassCastException.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * A size alone gives no alias to file the pair under, so this form is rejected.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Asks the JDK's SunRsaSign provider so the request does not come back to this one. A
         * second pair under the same alias replaces the first.
         */
        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair().also { pairs[alias] = it }
    }

    /**
     * Carries only the public key, for getCertificate(alias).publicKey. verify never checks
     * anything, and the encoding is the bare key.
     */
    private class PublicCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "test certificate"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        /**
         * The anonymous subclass reaches KeyStore's protected constructor. load(null) initialises
         * it, so its methods don't throw KeyStoreException.
         */
        private val secrets = object : KeyStore(TestAndroidKeyStore.Store(), null, NAME) {}.apply { load(null) }
        /**
         * An alias held on both sides answers the RSA private key.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private ?: secrets.getKey(alias, password)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { PublicCertificate(it.public) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            secrets.setKeyEntry(alias, key, password, chain)
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            pairs.remove(alias)
            if (secrets.containsAlias(alias)) secrets.deleteEntry(alias)
        }
        /**
         * A set plus a list yields a set, so an alias on both sides is listed once.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys + secrets.aliases().toList())
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias) || secrets.containsAlias(alias)
        override fun engineSize() = pairs.size + secrets.size()
        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Storing and loading do nothing, so entries live only in memory.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private const val NAME = "AndroidKeyStore"
}
