/*
 * Represents one decoded value as a tagged record: the type field decides which of the other
 * fields is filled. Each factory method sets only the fields for its kind and leaves the rest null
 * or empty. Typed getters check the tag and throw IllegalStateException on a mismatch, while ivar
 * lookup, scalarPreview and the list accessors work for any kind. STRING values keep raw bytes and
 * are decoded only on request, trying UTF-8 first and then one of two fallback charsets.
 */
package core.rpgmaker.backends.rgss.marshal;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RgssMarshalValue {
    private final RgssMarshalType type;
    private final Boolean boolValue;
    private final Integer intValue;
    private final BigInteger bigIntegerValue;
    private final Double floatValue;
    private final byte[] bytes;
    private final String text;
    private final String className;
    private final List<RgssMarshalValue> arrayItems;
    private final List<RgssMarshalPair> hashPairs;
    private final List<RgssMarshalIvar> ivars;

    /**
     * Byte arrays are cloned on the way in, while the three lists are stored as passed, not
     * copied. A null list becomes an immutable empty list, so accessors and loops never see null.
     */
    private RgssMarshalValue(
            RgssMarshalType type,
            Boolean boolValue,
            Integer intValue,
            BigInteger bigIntegerValue,
            Double floatValue,
            byte[] bytes,
            String text,
            String className,
            List<RgssMarshalValue> arrayItems,
            List<RgssMarshalPair> hashPairs,
            List<RgssMarshalIvar> ivars
    ) {
        this.type = type;
        this.boolValue = boolValue;
        this.intValue = intValue;
        this.bigIntegerValue = bigIntegerValue;
        this.floatValue = floatValue;
        this.bytes = bytes == null ? null : bytes.clone();
        this.text = text;
        this.className = className;
        this.arrayItems = arrayItems == null ? Collections.<RgssMarshalValue>emptyList() : arrayItems;
        this.hashPairs = hashPairs == null ? Collections.<RgssMarshalPair>emptyList() : hashPairs;
        this.ivars = ivars == null ? Collections.<RgssMarshalIvar>emptyList() : ivars;
    }

    /**
     * Each factory puts its payload in one slot of the private constructor; every slot for another
     * kind is null.
     */
    public static RgssMarshalValue nilValue() {
        return new RgssMarshalValue(RgssMarshalType.NIL, null, null, null, null, null, null, null, null, null, null);
    }

    public static RgssMarshalValue boolValue(boolean value) {
        return new RgssMarshalValue(RgssMarshalType.BOOLEAN, value, null, null, null, null, null, null, null, null, null);
    }

    public static RgssMarshalValue fixnum(int value) {
        return new RgssMarshalValue(RgssMarshalType.FIXNUM, null, value, null, null, null, null, null, null, null, null);
    }

    public static RgssMarshalValue bignum(BigInteger value) {
        return new RgssMarshalValue(RgssMarshalType.BIGNUM, null, null, value, null, null, null, null, null, null, null);
    }

    public static RgssMarshalValue floatValue(double value) {
        return new RgssMarshalValue(RgssMarshalType.FLOAT, null, null, null, value, null, null, null, null, null, null);
    }

    public static RgssMarshalValue string(byte[] bytes) {
        return new RgssMarshalValue(RgssMarshalType.STRING, null, null, null, null, bytes, null, null, null, null, null);
    }

    public static RgssMarshalValue symbol(String name) {
        return new RgssMarshalValue(RgssMarshalType.SYMBOL, null, null, null, null, null, name, null, null, null, null);
    }

    public static RgssMarshalValue array(List<RgssMarshalValue> items) {
        return new RgssMarshalValue(RgssMarshalType.ARRAY, null, null, null, null, null, null, null, items, null, null);
    }

    public static RgssMarshalValue hash(List<RgssMarshalPair> pairs) {
        return new RgssMarshalValue(RgssMarshalType.HASH, null, null, null, null, null, null, null, null, pairs, null);
    }

    public static RgssMarshalValue object(String className, List<RgssMarshalIvar> ivars) {
        return new RgssMarshalValue(RgssMarshalType.OBJECT, null, null, null, null, null, null, className, null, null, ivars);
    }

    /**
     * Holds the class name and the raw payload bytes, which readers such as RgssTableReader parse
     * themselves.
     */
    public static RgssMarshalValue userDefined(String className, byte[] bytes) {
        return new RgssMarshalValue(RgssMarshalType.USER_DEFINED, null, null, null, null, bytes, null, className, null, null, null);
    }

    /**
     * Builds a new value with the extra ivars placed after the existing ones and leaves this value
     * unchanged. Because ivar returns the first name match, an added ivar that repeats an existing
     * name is never found by lookup.
     */
    public RgssMarshalValue withIvars(List<RgssMarshalIvar> extraIvars) {
        List<RgssMarshalIvar> merged = new ArrayList<RgssMarshalIvar>(ivars);
        merged.addAll(extraIvars);
        return new RgssMarshalValue(type, boolValue, intValue, bigIntegerValue, floatValue, bytes, text, className, arrayItems, hashPairs, merged);
    }

    public RgssMarshalType type() {
        return type;
    }

    public String className() {
        return className;
    }

    /**
     * Returns a read-only view over the stored list, so later changes to a list passed to a
     * factory still show through it.
     */
    public List<RgssMarshalValue> arrayItems() {
        return Collections.unmodifiableList(arrayItems);
    }

    public List<RgssMarshalPair> hashPairs() {
        return Collections.unmodifiableList(hashPairs);
    }

    public List<RgssMarshalIvar> ivars() {
        return Collections.unmodifiableList(ivars);
    }

    /**
     * Returns a fresh copy on each call, or an empty array for kinds that hold no bytes.
     */
    public byte[] bytes() {
        return bytes == null ? new byte[0] : bytes.clone();
    }

    /**
     * Only FIXNUM is accepted, so a BIGNUM or FLOAT throws here even when its value would fit in
     * an int.
     */
    public int intValue() {
        if (type != RgssMarshalType.FIXNUM) {
            throw new IllegalStateException("Value is not a fixnum: " + type);
        }
        return intValue;
    }

    /**
     * Accepts FIXNUM, FLOAT and BIGNUM; a BIGNUM beyond the precision of a double is rounded.
     */
    public double numericValue() {
        if (type == RgssMarshalType.FIXNUM) {
            return intValue;
        }
        if (type == RgssMarshalType.FLOAT) {
            return floatValue;
        }
        if (type == RgssMarshalType.BIGNUM) {
            return bigIntegerValue.doubleValue();
        }
        throw new IllegalStateException("Value is not numeric: " + type);
    }

    public boolean booleanValue() {
        if (type != RgssMarshalType.BOOLEAN) {
            throw new IllegalStateException("Value is not a boolean: " + type);
        }
        return boolValue;
    }

    /**
     * SYMBOL returns the stored name as is, while STRING decodes its bytes again on each call.
     */
    public String textValue() {
        if (type == RgssMarshalType.STRING || type == RgssMarshalType.SYMBOL) {
            if (type == RgssMarshalType.SYMBOL) {
                return text;
            }
            return decodeString();
        }
        throw new IllegalStateException("Value is not text: " + type);
    }

    /**
     * Scans in list order and returns the first ivar with exactly this name, or null when none
     * matches; callers treat null as an absent field. A present NIL ivar comes back as the NIL
     * value it holds, not as null.
     */
    public RgssMarshalValue ivar(String name) {
        for (RgssMarshalIvar ivar : ivars) {
            if (ivar.name().equals(name)) {
                return ivar.value();
            }
        }
        return null;
    }

    /**
     * Gives a short one-line form for messages. Scalars show their value, symbols get a leading
     * colon, and composite kinds show only the class name or an item count, such as Array[3].
     */
    public String scalarPreview() {
        switch (type) {
            case NIL:
                return "nil";
            case BOOLEAN:
                return Boolean.toString(boolValue);
            case FIXNUM:
                return Integer.toString(intValue);
            case BIGNUM:
                return bigIntegerValue.toString();
            case FLOAT:
                return Double.toString(floatValue);
            case STRING:
                return decodeString();
            case SYMBOL:
                return ":" + text;
            case USER_DEFINED:
                return className + "[" + bytes().length + " bytes]";
            case OBJECT:
                return className;
            case ARRAY:
                return "Array[" + arrayItems.size() + "]";
            case HASH:
                return "Hash[" + hashPairs.size() + "]";
            default:
                return type.name();
        }
    }

    // Falls back to a legacy code page when the bytes are not valid UTF-8.
    private String decodeString() {
        // Bytes that are not valid UTF-8 decode with U+FFFD replacement characters, and finding
        // one is the signal to try the other charsets.
        String utf8 = new String(bytes(), StandardCharsets.UTF_8);
        if (!utf8.contains("\uFFFD")) {
            return utf8;
        }
        // Any single byte from the listed set selects windows-1252; otherwise windows-31j is used.
        if (looksLikeLatinGameText(bytes())) {
            return new String(bytes(), Charset.forName("windows-1252"));
        }
        return new String(bytes(), Charset.forName("windows-31j"));
    }

    /**
     * Returns true as soon as one byte, read unsigned, equals any value in the list. Returns false
     * for an empty array or when none match.
     */
    private static boolean looksLikeLatinGameText(byte[] bytes) {
        for (byte value : bytes) {
            // Masking keeps bytes above 0x7F from turning negative, so they compare correctly
            // against the listed unsigned values.
            int unsigned = value & 0xFF;
            if (unsigned == 0xA1
                    || unsigned == 0xBF
                    || unsigned == 0xD1
                    || unsigned == 0xF1
                    || unsigned == 0xC1
                    || unsigned == 0xE1
                    || unsigned == 0xC9
                    || unsigned == 0xE9
                    || unsigned == 0xCD
                    || unsigned == 0xED
                    || unsigned == 0xD3
                    || unsigned == 0xF3
                    || unsigned == 0xDA
                    || unsigned == 0xFA
                    || unsigned == 0xDC
                    || unsigned == 0xFC) {
                return true;
            }
        }
        return false;
    }
}
