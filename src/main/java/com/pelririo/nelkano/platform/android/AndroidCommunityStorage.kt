/*
 * Supplies Android-backed community crypto helpers: a Base64 codec that never wraps lines, and a
 * per-uid RSA key pair kept in the Android Keystore, created on first use and reused after that to
 * build CommunityDeviceCrypto.
 */
package com.pelririo.nelkano.platform.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.pelririo.nelkano.community.CommunityBase64
import com.pelririo.nelkano.community.CommunityDeviceCrypto
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey

/**
 * NO_WRAP keeps the encoded text on one line, and decoding uses the same flag.
 */
internal val androidCommunityBase64 = CommunityBase64(
    encode = { bytes -> Base64.encodeToString(bytes, Base64.NO_WRAP) },
    decode = { text -> Base64.decode(text, Base64.NO_WRAP) },
)

/** Proveedor RSA del dispositivo para las salas de grupo. */
internal fun androidCommunityCrypto(uid: Int): CommunityDeviceCrypto {
    val alias = "nelkano.groups.v1.$uid"
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    // A key pair is generated only when the alias is absent, so later calls with the same uid
    // reuse the stored pair. It is limited to decryption with OAEP padding and SHA-256.
    if (!keyStore.containsAlias(alias)) {
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            .apply {
                initialize(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setKeySize(2048)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .build(),
                )
            }
            .generateKeyPair()
    }
    // The public key is read from the certificate stored under the alias, and the private key is a
    // keystore handle.
    val keys = KeyPair(
        keyStore.getCertificate(alias).publicKey,
        keyStore.getKey(alias, null) as PrivateKey,
    )
    return CommunityDeviceCrypto(keys, androidCommunityBase64)
}
