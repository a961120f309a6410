/*
 * Stores one string secret per owner and can back up and restore it through a string reference. A
 * persistence flag is exposed alongside the read, write and clear calls.
 */
package com.pelririo.nelkano.domain

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface ModuleSecretStore {
    val persistent: Boolean
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun read(owner: String): String?
    fun write(owner: String, value: String)
    fun clear(owner: String)
    fun backup(owner: String): String?
    fun restore(owner: String, reference: String?)
    /**
     * Does nothing unless an implementation overrides it.
     */
    fun discardBackup(reference: String) = Unit
}
