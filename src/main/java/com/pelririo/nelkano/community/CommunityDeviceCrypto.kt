/*
 * Seals a text with a fresh random AES-256-GCM key and returns an Envelope that can wrap that key
 * for any number of device public keys. Open reverses this with the device's private RSA key. The
 * sealed body is base64 of the 12-byte IV followed by the ciphertext and tag. The same thread, id
 * and sender must be passed to open as were used to seal.
 */
package com.pelririo.nelkano.community

import java.security.KeyFactory
import java.security.KeyPair
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end keys of one device: each message body is sealed once with a fresh AES-256-GCM key bound
 * to its thread, id and sender, and that key is wrapped with RSA-OAEP (SHA-256) for every target
 * device. Failures to open throw GeneralSecurityException or IllegalArgumentException.
 */
class CommunityDeviceCrypto(private val keys: KeyPair, private val base64: CommunityBase64) {
    /** The public key (X.509) sent to the server as `key`. */
    val publicKey: String = base64.encode(keys.public.encoded)

    /**
     * One Envelope holds one message key, and wrap can be called once per target device. The
     * sealed body is shared by all of them.
     */
    class Envelope internal constructor(val body: String, private val key: ByteArray, private val base64: CommunityBase64) {
        fun wrap(targetDeviceId: String, targetPublicKey: String): String {
            require(targetDeviceId.isNotBlank())
            val target = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(base64.decode(targetPublicKey)))
            return base64.encode(rsa().apply { init(Cipher.ENCRYPT_MODE, target, oaep) }.doFinal(key))
        }
    }

    fun seal(groupId: String, messageId: String, senderUid: Int, body: String): Envelope {
        // 32 random bytes make an AES-256 key, and 12 bytes is the GCM nonce length that open
        // splits off.
        val key = ByteArray(32).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val sealed = aes(Cipher.ENCRYPT_MODE, key, iv, groupId, messageId, senderUid)
            .doFinal(body.encodeToByteArray())
        // The IV is sent in clear ahead of the ciphertext because open needs it to decrypt.
        return Envelope(base64.encode(iv + sealed), key, base64)
    }

    fun open(group: String, id: String, sender: Int, body: String, wrapped: String): String {
        val key = rsa().apply { init(Cipher.DECRYPT_MODE, keys.private, oaep) }.doFinal(base64.decode(wrapped))
        val bytes = base64.decode(body)
        // This requires at least one byte after the IV. A body shorter than the 16-byte tag still
        // fails in doFinal.
        require(bytes.size > 12)
        return aes(Cipher.DECRYPT_MODE, key, bytes.copyOf(12), group, id, sender)
            .doFinal(bytes, 12, bytes.size - 12)
            .decodeToString()
    }

    private fun aes(mode: Int, key: ByteArray, iv: ByteArray, group: String, id: String, sender: Int) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // A 128-bit tag means any change to the ciphertext or the bound data makes doFinal
            // throw.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            // The thread, message id and sender are bound to the ciphertext, so a body moved to
            // another thread or claimed by another sender fails to open.
            updateAAD("$group\n$id\n$sender".encodeToByteArray())
        }

    companion object {
        private val random = SecureRandom()
        // The Android keystore key uses SHA-256 for OAEP and SHA-1 for MGF1; both ends name it.
        private val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
        /**
         * A new Cipher is made per call because a Cipher keeps state between init and doFinal.
         */
        private fun rsa() = Cipher.getInstance("RSA/ECB/OAEPPadding")

        /** n random bytes as lowercase hex (16 bytes give 32 characters). */
        fun randomByteString(n: Int): String =
            ByteArray(n).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    }
}
