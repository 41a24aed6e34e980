package welroren.secsignersigg;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads CBOR data items (RFC 8949) one by one from a stream, as the FIDO authenticator sends
 * them. The reader takes no byte beyond the items read, so the caller can tell from the stream
 * how many bytes an item had. Indefinite lengths are not supported.
 */
public class CborReader {

    private final InputStream in;

    /**
     * @param in a stream that supports mark and reset, such as a ByteArrayInputStream
     */
    public CborReader(InputStream in) {
        // readMajorType peeks by mark and reset. Without that support the reader would have to
        // consume the byte it only wants to look at.
        if (!in.markSupported()) {
            throw new IllegalArgumentException("The CBOR stream must support mark and reset.");
        }
        this.in = in;
    }

    /**
     * @return the major type of the next item without reading it, or {@code null} at the end
     */
    public MajorType readMajorType() throws IOException {
        // A mark limit of 1 is enough because only the initial byte is read before the reset. At
        // the end of the stream this returns null instead of throwing.
        in.mark(1);
        int b = in.read();
        in.reset();
        // The top 3 bits of the initial byte give the major type, e.g. 0x9F >>> 5 = 4 (array).
        return b < 0 ? null : MajorType.fromValue(b >>> 5);
    }

    /** @return an unsigned or negative integer */
    public long readLong() throws IOException {
        int initial = readInitial();
        int major = initial >>> 5;
        if (major != 0 && major != 1) {
            throw new IOException("Expected a CBOR integer but found major type " + major + ".");
        }
        long value = readArgument(initial);
        // A negative integer carries n and stands for -1 - n, e.g. argument 9 gives -10.
        // readArgument rejects arguments above Long.MAX_VALUE, so -1 - n never overflows and at
        // most reaches Long.MIN_VALUE.
        return major == 0 ? value : -1 - value;
    }

    public byte[] readByteString() throws IOException {
        return readBytes(expect(MajorType.BYTE_STRING));
    }

    public String readString() throws IOException {
        return new String(readBytes(expect(MajorType.TEXT_STRING)), StandardCharsets.UTF_8);
    }

    /** @return the number of elements of the array that follow */
    public long readArrayLength() throws IOException {
        return expect(MajorType.ARRAY);
    }

    /** @return the number of key/value pairs of the map that follow */
    public long readMapLength() throws IOException {
        return expect(MajorType.MAP);
    }

    /**
     * Reads the next whole item: an integer as Long, a byte string as byte[], a text as String,
     * an array as List, a map as Map, a tagged item as its content, true/false/null/undefined as
     * Boolean or null, a float as Double.
     * @return the item, or {@code null} at the end of the stream (and for null and undefined)
     */
    public Object readNext() throws IOException {
        MajorType type = readMajorType();
        if (type == null) {
            return null;
        }
        switch (type) {
            case UNSIGNED_INTEGER:
            case NEGATIVE_INTEGER:
                return readLong();
            case BYTE_STRING:
                return readByteString();
            case TEXT_STRING:
                return readString();
            case ARRAY: {
                long count = readArrayLength();
                List<Object> list = new ArrayList<>();
                for (long i = 0; i < count; i++) {
                    list.add(readNext());
                }
                return list;
            }
            case MAP: {
                long count = readMapLength();
                Map<Object, Object> map = new LinkedHashMap<>();
                for (long i = 0; i < count; i++) {
                    // The key is read before its value. With a repeated key the later value
                    // replaces the earlier one, while the key keeps its first position.
                    map.put(readNext(), readNext());
                }
                return map;
            }
            case TAG:
                // The tag number is read and dropped; only the tagged content is returned.
                readArgument(readInitial());
                return readNext();
            default:
                // Every major type not matched above is read as a simple value or a float.
                return readSimple(readInitial());
        }
    }

    private Object readSimple(int initial) throws IOException {
        int info = initial & 0x1f;
        switch (info) {
            case 20: return Boolean.FALSE;
            case 21: return Boolean.TRUE;
            case 22:
            // Both null (22) and undefined (23) come back as Java null, just like the end of the
            // stream in readNext.
            case 23: return null;
            case 25: return halfToDouble((int) readUnsigned(2));
            case 26: return (double) Float.intBitsToFloat((int) readUnsigned(4));
            case 27: return Double.longBitsToDouble(readUnsigned(8));
            default:
                // Simple values 0 to 19 are returned as their number, and 24 as the number in the
                // following byte.
                if (info < 20) {
                    return (long) info;
                }
                if (info == 24) {
                    return readUnsigned(1);
                }
                throw new IOException("Unsupported CBOR simple value " + info + ".");
        }
    }

    /** IEEE 754 half precision, as in RFC 8949 appendix D. */
    private static double halfToDouble(int half) {
        // 1 sign bit, 5 exponent bits and 10 mantissa bits. For example, 0x3C00 has exp 15 and
        // mant 0, so (0 + 1024) * 2^(15 - 25) = 1.0.
        int exp = (half >> 10) & 0x1f;
        int mant = half & 0x3ff;
        double value;
        if (exp == 0) {
            // With exponent 0 the value is subnormal, i.e. no hidden bit, and the scale is 2^-24.
            value = mant * Math.pow(2, -24);
        }
        else if (exp != 31) {
            value = (mant + 1024) * Math.pow(2, exp - 25);
        }
        else {
            // Exponent 31 means infinity when the mantissa is 0, and NaN otherwise.
            value = mant == 0 ? Double.POSITIVE_INFINITY : Double.NaN;
        }
        return (half & 0x8000) != 0 ? -value : value;
    }

    private long expect(MajorType type) throws IOException {
        int initial = readInitial();
        if (initial >>> 5 != type.getValue()) {
            throw new IOException("Expected CBOR " + type + " but found " + MajorType.fromValue(initial >>> 5) + ".");
        }
        return readArgument(initial);
    }

    private int readInitial() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("End of the CBOR data.");
        }
        return b;
    }

    private long readArgument(int initial) throws IOException {
        int info = initial & 0x1f;
        // Arguments below 24 sit in the initial byte itself. 24 to 27 mean 1, 2, 4 or 8 following
        // bytes (1 << (info - 24)).
        if (info < 24) {
            return info;
        }
        if (info > 27) {
            throw new IOException("Unsupported CBOR length " + info + " (indefinite lengths are not supported).");
        }
        long value = readUnsigned(1 << (info - 24));
        // An 8-byte argument above Long.MAX_VALUE wraps to a negative long in readUnsigned and is
        // rejected here.
        if (value < 0) {
            throw new IOException("CBOR value too large.");
        }
        return value;
    }

    private long readUnsigned(int count) throws IOException {
        long value = 0;
        for (int i = 0; i < count; i++) {
            // Big-endian: each new byte goes below the ones read before it. EOFException is thrown
            // if the data ends inside the argument.
            value = (value << 8) | readInitial();
        }
        return value;
    }

    private byte[] readBytes(long length) throws IOException {
        // Java arrays are indexed by int, so longer strings cannot be held in one array.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("CBOR string too long.");
        }
        // readNBytes returns fewer bytes at the end of the stream instead of throwing, hence the
        // length check below.
        byte[] data = in.readNBytes((int) length);
        if (data.length < length) {
            throw new EOFException("End of the CBOR data inside a string.");
        }
        return data;
    }
}
