/*
 * Converts a ByteArrayOutputStream's contents into a String, using UTF-8 when the caller gives no
 * charset.
 */
package `in`.galtano.javasteam.util.compat

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

@Suppress("Since15")
object ByteArrayOutputStreamCompat {

    @JvmStatic
    fun toString(byteArrayOutputStream: ByteArrayOutputStream): String = toString(byteArrayOutputStream, StandardCharsets.UTF_8)

    @JvmStatic
    fun toString(byteArrayOutputStream: ByteArrayOutputStream, charset: Charset): String = String(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size(), charset)
}
