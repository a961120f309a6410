/*
 * Converts numbers to and from fixed-width byte arrays for typed memory values. A type name from
 * i8 to f64 and an endian name select the conversion. encode checks the value and its range before
 * writing. decode requires an array of exactly the type's size, while decodeAt reads one value at
 * an offset inside a larger array. Unknown type or endian names throw IllegalStateException, and
 * bad values throw IllegalArgumentException.
 */
package com.pelririo.nelkano.extensions

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import org.json.JSONObject

object GameModNumbers {
    fun size(type: String) = when (type) { "i8", "u8" -> 1; "i16", "u16" -> 2; "i32", "u32", "f32" -> 4; "f64" -> 8; else -> throw IllegalStateException("invalid-memory-type") }
    private fun buffer(bytes: ByteArray, endian: String) = ByteBuffer.wrap(bytes).order(when (endian) { "little" -> ByteOrder.LITTLE_ENDIAN; "big" -> ByteOrder.BIG_ENDIAN; else -> throw IllegalStateException("invalid-memory-endian") })
    fun encode(value: Any, type: String, endian: String): ByteArray {
        // Rejects non-numbers, and also NaN and infinities, since their comparison against
        // MAX_VALUE is false.
        require(value is Number && abs(value.toDouble()) <= Double.MAX_VALUE) { "invalid-memory-value" }
        val result = ByteArray(size(type)); val target = buffer(result, endian)
        // A double beyond float range turns infinite when narrowed, so a value such as 1e39 is
        // rejected.
        if (type == "f32") { val number = value.toFloat(); require(abs(number) <= Float.MAX_VALUE) { "invalid-memory-value" }; target.putFloat(number); return result }
        if (type == "f64") { target.putDouble(value.toDouble()); return result }
        // Integer types need a whole value: 2.5 narrows to 2, the comparison fails, and the value
        // is rejected.
        val number = value.toLong(); require(number.toDouble() == value.toDouble()) { "invalid-memory-value" }
        // i32 falls to the else range. u32 is kept in a Long and written as its low 32 bits, so
        // 4294967295 stores as FF FF FF FF.
        val range = when (type) {
            "i8" -> -128L..127L
            "u8" -> 0L..255L
            "i16" -> -32_768L..32_767L
            "u16" -> 0L..65_535L
            "u32" -> 0L..4_294_967_295L
            else -> Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()
        }
        require(number in range) { "memory-value-out-of-range" }
        // f32 and f64 return earlier, so only widths 1, 2 and 4 reach this branch.
        when (result.size) { 1 -> target.put(number.toByte()); 2 -> target.putShort(number.toShort()); 4 -> target.putInt(number.toInt()) }
        return result
    }
    fun decode(bytes: ByteArray, type: String, endian: String): Any {
        require(bytes.size == size(type)) { "memory-value-size" }
        return decodeAt(bytes, 0, type, endian)
    }
    fun decodeAt(bytes: ByteArray, offset: Int, type: String, endian: String): Any {
        require(offset >= 0 && offset + size(type) <= bytes.size) { "memory-value-size" }
        val source = buffer(bytes, endian)
        (source as Buffer).position(offset)
        return when (type) {
            "i8" -> source.get().toInt()
            "u8" -> source.get().toInt() and 0xFF
            "i16" -> source.short.toInt()
            "u16" -> source.short.toInt() and 0xFFFF
            "i32" -> source.int
            "u32" -> source.int.toLong() and 0xFFFFFFFFL
            "f32" -> source.float.toDouble().takeIf { abs(it) <= Double.MAX_VALUE } ?: JSONObject.NULL
            else -> source.double.takeIf { abs(it) <= Double.MAX_VALUE } ?: JSONObject.NULL
        }
    }
}
