/*
 * Decodes a Ruby Marshal 4.8 byte stream into an RgssMarshalValue tree by moving a cursor over a
 * private copy of the input. readRoot checks the two-byte header and hands off to readValue, which
 * dispatches on each one-byte tag and recurses for container contents. Symbols and objects go into
 * two separate tables in read order, so ';' and '@' back-references resolve by index. Containers
 * are registered before their children, so a child can link back to its parent. Malformed or
 * truncated input ends with an IOException.
 */
package core.rpgmaker.backends.rgss.marshal;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Small parser for the subset of Ruby Marshal 4.8 data used by RGSS. */
public final class RubyMarshalParser {
    /**
     * Copied on construction, so later changes to the caller's array do not affect parsing.
     */
    private final byte[] data;
    /**
     * Symbol table for ';' links: each ':' symbol is appended when first read, and symbols are
     * never put in the objects list.
     */
    private final List<String> symbols = new ArrayList<String>();
    /**
     * Every float, bignum, string, array, hash, object and user-defined value is appended in read
     * order, so an '@' link index names the nth registered value.
     */
    private final List<RgssMarshalValue> objects = new ArrayList<RgssMarshalValue>();
    private int offset;

    public RubyMarshalParser(byte[] data) {
        this.data = data.clone();
    }

    /**
     * Reads the header from the current offset, which is 0 on a fresh parser, and accepts only
     * version 4.8 before decoding a single root value; any bytes after that value are left unread.
     */
    public RgssMarshalValue readRoot() throws IOException {
        int major = readUnsignedByte();
        int minor = readUnsignedByte();
        if (major != 4 || minor != 8) {
            throw error("Unsupported Ruby Marshal header " + major + "." + minor);
        }
        return readValue();
    }

    private RgssMarshalValue readValue() throws IOException {
        int tag = readUnsignedByte();
        switch (tag) {
            case '0':
                return RgssMarshalValue.nilValue();
            case 'T':
                return RgssMarshalValue.boolValue(true);
            case 'F':
                return RgssMarshalValue.boolValue(false);
            case 'i':
                return RgssMarshalValue.fixnum(readFixnum());
            case 'l':
                // Bignums and floats count as objects for '@' links, while nil, booleans, fixnums
                // and symbols do not.
                return register(readBignum());
            case 'f':
                return register(readFloat());
            case ':':
                return RgssMarshalValue.symbol(readSymbol());
            case ';':
                return RgssMarshalValue.symbol(readSymbolLink());
            case '"': {
                RgssMarshalValue value = RgssMarshalValue.string(readBytes());
                return register(value);
            }
            case '[': {
                int size = readFixnum();
                if (size < 0) {
                    throw error("Negative array size " + size);
                }
                // Each element takes at least one tag byte, so a size larger than the remaining
                // bytes cannot be valid and is rejected before the list is allocated.
                ensureAvailable(size, "Array size " + size + " exceeds remaining data");
                List<RgssMarshalValue> entries = new ArrayList<RgssMarshalValue>(size);
                // Registered before its elements are read so that an '@' link inside the array can
                // refer back to the array itself.
                RgssMarshalValue value = register(RgssMarshalValue.array(entries));
                for (int i = 0; i < size; i++) {
                    entries.add(readValue());
                }
                return value;
            }
            case '{': {
                int size = readFixnum();
                if (size < 0) {
                    throw error("Negative hash size " + size);
                }
                // Each pair needs at least a key byte and a value byte; the long product keeps a
                // huge size from wrapping.
                ensureAvailable(2L * size, "Hash size " + size + " exceeds remaining data");
                List<RgssMarshalPair> entries = new ArrayList<RgssMarshalPair>(size);
                RgssMarshalValue value = register(RgssMarshalValue.hash(entries));
                for (int i = 0; i < size; i++) {
                    entries.add(new RgssMarshalPair(readValue(), readValue()));
                }
                return value;
            }
            case 'o':
                return readObject();
            case 'u':
                return readUserDefined();
            case 'I':
                return readIvarWrappedValue();
            case '@':
                return readObjectLink();
            default:
                throw error("Unsupported Ruby Marshal marker '" + printable(tag) + "' at " + (offset - 1));
        }
    }

    /**
     * Reads an 'o' object: a class-name symbol, an instance-variable count, then that many
     * name/value pairs; the object is registered before its ivars so nested '@' links can reach
     * it.
     */
    private RgssMarshalValue readObject() throws IOException {
        String className = readSymbolValue();
        int ivarCount = readFixnum();
        if (ivarCount < 0) {
            throw error("Negative object ivar count " + ivarCount);
        }
        ensureAvailable(2L * ivarCount, "Object ivar count " + ivarCount + " exceeds remaining data");
        List<RgssMarshalIvar> ivars = new ArrayList<RgssMarshalIvar>(ivarCount);
        RgssMarshalValue value = register(RgssMarshalValue.object(className, ivars));
        for (int i = 0; i < ivarCount; i++) {
            ivars.add(new RgssMarshalIvar(readSymbolValue(), readValue()));
        }
        return value;
    }

    private RgssMarshalValue readUserDefined() throws IOException {
        String typeName = readSymbolValue();
        return register(RgssMarshalValue.userDefined(typeName, readBytes()));
    }

    /**
     * Handles the 'I' wrapper, which attaches extra instance variables to the value that follows;
     * the wrapper itself is not registered, and only the inner value gets a link index through its
     * own tag.
     */
    private RgssMarshalValue readIvarWrappedValue() throws IOException {
        RgssMarshalValue value = readValue();
        int count = readFixnum();
        if (count < 0) {
            throw error("Negative ivar count " + count);
        }
        ensureAvailable(2L * count, "Ivar count " + count + " exceeds remaining data");
        List<RgssMarshalIvar> ivars = new ArrayList<RgssMarshalIvar>(count);
        for (int i = 0; i < count; i++) {
            ivars.add(new RgssMarshalIvar(readSymbolValue(), readValue()));
        }
        return value.withIvars(ivars);
    }

    private RgssMarshalValue readObjectLink() throws IOException {
        int id = readFixnum();
        if (id < 0 || id >= objects.size()) {
            throw error("Invalid object link " + id);
        }
        return objects.get(id);
    }

    private RgssMarshalValue readBignum() throws IOException {
        // Only '-' makes the result negative; any other sign byte yields a positive value.
        int signCode = readUnsignedByte();
        // Length is counted in 16-bit words, so the magnitude occupies twice that many bytes,
        // stored least significant first.
        int shorts = readFixnum();
        if (shorts < 0) {
            throw error("Negative bignum length " + shorts);
        }
        ensureAvailable(2L * shorts, "Bignum length " + shorts + " exceeds remaining data");
        byte[] little = new byte[shorts * 2];
        for (int i = 0; i < little.length; i++) {
            little[i] = (byte) readUnsignedByte();
        }
        // Reverse into big-endian order with a leading zero byte so the value stays positive.
        byte[] big = new byte[little.length + 1];
        for (int i = 0; i < little.length; i++) {
            big[big.length - i - 1] = little[i];
        }
        // For example, bytes 01 02 become 00 02 01 in big-endian form, which is 513.
        BigInteger value = new BigInteger(big);
        if (signCode == '-') {
            value = value.negate();
        }
        return RgssMarshalValue.bignum(value);
    }

    private RgssMarshalValue readFloat() throws IOException {
        byte[] bytes = readBytes();
        // Floats arrive as text; the three special spellings are matched first because
        // Double.parseDouble does not accept them, and other bad text ends in
        // NumberFormatException rather than IOException.
        String raw = new String(bytes, StandardCharsets.US_ASCII);
        if ("nan".equals(raw)) {
            return RgssMarshalValue.floatValue(Double.NaN);
        }
        if ("inf".equals(raw)) {
            return RgssMarshalValue.floatValue(Double.POSITIVE_INFINITY);
        }
        if ("-inf".equals(raw)) {
            return RgssMarshalValue.floatValue(Double.NEGATIVE_INFINITY);
        }
        return RgssMarshalValue.floatValue(Double.parseDouble(raw));
    }

    private String readSymbolValue() throws IOException {
        // Goes through readValue so both a fresh ':' symbol and a ';' link are accepted; any other
        // tag is rejected.
        RgssMarshalValue value = readValue();
        if (value.type() != RgssMarshalType.SYMBOL) {
            throw error("Expected symbol");
        }
        String symbol = value.scalarPreview();
        return symbol.startsWith(":") ? symbol.substring(1) : symbol;
    }

    private String readSymbol() throws IOException {
        String symbol = new String(readBytes(), StandardCharsets.UTF_8);
        symbols.add(symbol);
        return symbol;
    }

    private String readSymbolLink() throws IOException {
        int index = readFixnum();
        if (index < 0 || index >= symbols.size()) {
            throw error("Invalid symbol link " + index);
        }
        return symbols.get(index);
    }

    /**
     * Length-prefixed bytes: a fixnum length followed by that many raw bytes, checked against the
     * end of data before copying.
     */
    private byte[] readBytes() throws IOException {
        int length = readFixnum();
        if (length < 0 || offset + length > data.length) {
            throw error("Invalid byte string length " + length);
        }
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        offset += length;
        return result;
    }

    /**
     * Decodes Ruby's compact integer form: a zero byte is 0, codes 6..127 stand for code-5 and
     * -128..-6 for code+5, so 0x06 is 1 and 0xFA (-6) is -1.
     */
    private int readFixnum() throws IOException {
        int code = readSignedByte();
        if (code == 0) {
            return 0;
        }
        if (code > 5) {
            return code - 5;
        }
        if (code < -5) {
            return code + 5;
        }
        // A positive code is the count of little-endian bytes that follow; for example 01 C8
        // decodes to 200.
        if (code > 0) {
            int result = 0;
            for (int i = 0; i < code; i++) {
                result |= readUnsignedByte() << (i * 8);
            }
            return result;
        }
        // A negative code reads -code bytes over an all-ones start, clearing each byte slot before
        // filling it, so the untouched high bytes keep the sign; FF 38 gives 0xFFFFFF38, which is
        // -200.
        int bytesToRead = -code;
        int result = -1;
        for (int i = 0; i < bytesToRead; i++) {
            result &= ~(0xff << (i * 8));
            result |= readUnsignedByte() << (i * 8);
        }
        return result;
    }

    private int readUnsignedByte() throws IOException {
        if (offset >= data.length) {
            throw error("Unexpected end of Ruby Marshal data");
        }
        return data[offset++] & 0xff;
    }

    private int readSignedByte() throws IOException {
        int value = readUnsignedByte();
        return value < 0x80 ? value : value - 256;
    }

    /**
     * The index in objects is the '@' link id, so the order of these calls must match the order in
     * which values appear in the stream.
     */
    private RgssMarshalValue register(RgssMarshalValue value) {
        objects.add(value);
        return value;
    }

    private IOException error(String message) {
        return new IOException(message);
    }

    private void ensureAvailable(long minimumBytes, String message) throws IOException {
        // Compared as a long against the remaining byte count, so a doubled size cannot overflow.
        if (minimumBytes > data.length - offset) {
            throw error(message);
        }
    }

    private static String printable(int value) {
        return value >= 0x20 && value <= 0x7e ? Character.toString((char) value) : "0x" + Integer.toHexString(value);
    }
}
