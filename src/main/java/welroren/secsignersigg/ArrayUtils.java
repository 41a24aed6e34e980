package welroren.secsignersigg;

import java.io.IOException;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper methods for arrays, mostly byte arrays: searching, comparing, fixed length big endian
 * numbers, bit operations and copies.
 */
public final class ArrayUtils
{
    private ArrayUtils()
    {
    }

    // ---------------------------------------------------------------- size

    /** @return the length of any array, 0 for {@code null} */
    public static int length(Object array)
    {
        // Works on any array type through reflection. A non-array argument throws
        // IllegalArgumentException.
        return array == null ? 0 : Array.getLength(array);
    }

    public static boolean isEmpty(Object array)
    {
        return length(array) == 0;
    }

    public static boolean isNotEmpty(Object array)
    {
        return length(array) > 0;
    }

    /** @return whether the first {@code count} flags are all set */
    public static boolean allChecked(boolean[] flags, int count)
    {
        // A count above the array length gives false, and a count of zero or less gives true.
        if (flags == null || flags.length < count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (!flags[i]) {
                return false;
            }
        }
        return true;
    }

    public static int max(int... values)
    {
        // With no values this returns Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int v : values) {
            max = Math.max(max, v);
        }
        return max;
    }

    // ---------------------------------------------------------------- search and compare

    public static boolean startsWith(byte[] data, byte[] prefix)
    {
        return matchesAt(data, 0, prefix);
    }

    /** @return whether the pattern stands in the data at the position */
    public static boolean matchesAt(byte[] data, int position, byte[] pattern)
    {
        // Compares data.length - position instead of adding, so a large position cannot overflow.
        // An empty pattern matches at any position from 0 to data.length.
        if (data == null || pattern == null || position < 0 || data.length - position < pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (data[position + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /** @return the first position of the pattern in the data, or -1 */
    public static int indexOf(byte[] pattern, byte[] data)
    {
        return indexOf(pattern, data, 0);
    }

    /** @return the first position from {@code start} of the pattern in the data, or -1 */
    public static int indexOf(byte[] pattern, byte[] data, int start)
    {
        return data == null ? -1 : indexOfInRange(pattern, data, start, data.length);
    }

    /** @return the first position of the pattern that starts at or after {@code start} and before {@code end}, or -1 */
    public static int indexOfInRange(byte[] pattern, byte[] data, int start, int end)
    {
        if (data == null || pattern == null) {
            return -1;
        }
        // A match must start before end, but it may reach past end. For data of 10 bytes and a
        // pattern of 3, the last start tried is 7.
        int last = Math.min(end, data.length - pattern.length + 1);
        for (int i = Math.max(0, start); i < last; i++) {
            if (matchesAt(data, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the last position of the pattern in the data, or -1 */
    public static int lastIndexOf(byte[] pattern, byte[] data)
    {
        if (data == null || pattern == null) {
            return -1;
        }
        // A pattern longer than the data makes i negative and returns -1. An empty pattern returns
        // data.length.
        for (int i = data.length - pattern.length; i >= 0; i--) {
            if (matchesAt(data, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    /** Compares in constant time for equal lengths; two {@code null} arrays are equal. */
    public static boolean areEqual(byte[] a, byte[] b)
    {
        if (a == null || b == null) {
            return a == b;
        }
        // Arrays of different lengths are unequal, and that is decided without comparing bytes.
        return MessageDigest.isEqual(a, b);
    }

    /**
     * Compares byte by byte, then by length.
     * @param signed {@code true} compares the bytes as signed values, else as unsigned
     */
    public static int compare(byte[] a, byte[] b, boolean signed)
    {
        // null arrays throw. A prefix sorts first: {1} comes before {1, 0}.
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            // Unsigned, 0x80 is greater than 0x7f. Signed, 0x80 is -128 and so smaller.
            int x = signed ? a[i] : a[i] & 0xff;
            int y = signed ? b[i] : b[i] & 0xff;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return Integer.compare(a.length, b.length);
    }

    // ---------------------------------------------------------------- numbers

    public static int readUInt16(byte[] data, int offset)
    {
        return readUnsigned(data, offset, 2);
    }

    public static long readUInt32(byte[] data, int offset)
    {
        // The mask keeps the value unsigned: ff ff ff ff gives 4294967295, not -1.
        return readInt(data, offset) & 0xffffffffL;
    }

    /** @return the big endian int of the four bytes at the offset */
    public static int readInt(byte[] data, int offset)
    {
        return readUnsigned(data, offset, 4);
    }

    /** @return the big endian number of {@code count} bytes (up to four) at the offset */
    public static int readUnsigned(byte[] data, int offset, int count)
    {
        int value = 0;
        for (int i = 0; i < count; i++) {
            // With count above 4 the leading bytes are shifted out. readInt of ff ff ff ff returns
            // -1.
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    /** Writes the int big endian into four bytes at the offset. */
    public static void writeInt(int value, byte[] data, int offset)
    {
        for (int i = 0; i < 4; i++) {
            // For example, 0x01020304 is written as 01 02 03 04.
            data[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    /** @return the big endian number of all bytes */
    public static long bytesToLong(byte[] data)
    {
        long value = 0;
        for (byte b : data) {
            // More than eight bytes lose the leading ones. Empty data gives 0.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static int bytesToInt(byte[] data)
    {
        // Keeps only the low four bytes of the number.
        return (int) bytesToLong(data);
    }

    /** @return the eight big endian bytes of the long */
    public static byte[] longToBytes(long value)
    {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (value >>> (56 - 8 * i));
        }
        return result;
    }

    /** @return the four big endian bytes of the int */
    public static byte[] toBytes(int value)
    {
        byte[] result = new byte[4];
        writeInt(value, result, 0);
        return result;
    }

    // ---------------------------------------------------------------- lengths

    /**
     * Brings a big endian number to the length: shorter data gets leading zero bytes, longer
     * data loses its leading bytes.
     */
    public static byte[] fitToLength(byte[] data, int length)
    {
        byte[] result = new byte[length];
        int copy = Math.min(length, data.length);
        // For example, {1, 2, 3} at length 2 gives {2, 3}, and {1} at length 3 gives {0, 0, 1}.
        System.arraycopy(data, data.length - copy, result, length - copy, copy);
        return result;
    }

    /**
     * Brings the data to the length without losing a non-zero byte.
     * @param alignRight {@code true} pads or cuts at the start, as for a big endian number;
     *                   {@code false} pads or cuts at the end
     * @throws IOException if a byte that would be cut off is not zero
     */
    public static byte[] getFixedLength(byte[] data, int length, boolean alignRight) throws IOException
    {
        int excess = data.length - length;
        for (int i = 0; i < excess; i++) {
            // Checks the leading bytes when aligned right, else the trailing bytes. No bytes are
            // checked when the data is not longer than the length.
            if (data[alignRight ? i : data.length - 1 - i] != 0) {
                throw new IOException("The data of " + data.length + " bytes does not fit into " + length + " bytes.");
            }
        }
        // Shorter data gets zero bytes at the end when not aligned right.
        return alignRight ? fitToLength(data, length) : Arrays.copyOf(data, length);
    }

    /** @return the first {@code length} bytes, or the data itself if it is not longer */
    public static byte[] truncate(byte[] data, int length)
    {
        // Returns the same array, not a copy, when it is not longer.
        return (data == null || data.length <= length) ? data : Arrays.copyOf(data, length);
    }

    public static byte[] stripLeadingZeros(byte[] data)
    {
        int start = 0;
        // Keeps at least one byte, so all zeros give {0}. Empty data gives an empty array.
        while (start < data.length - 1 && data[start] == 0) {
            start++;
        }
        return Arrays.copyOfRange(data, start, data.length);
    }

    // ---------------------------------------------------------------- bits

    /** @return a new array with a[i] ^ b[i], as long as the shorter array */
    public static byte[] xor(byte[] a, byte[] b)
    {
        // The extra bytes of the longer array are ignored.
        return xorRange(a, 0, b, 0, Math.min(a.length, b.length));
    }

    public static byte[] xorRange(byte[] a, int aOffset, byte[] b, int bOffset, int length)
    {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (a[aOffset + i] ^ b[bOffset + i]);
        }
        return result;
    }

    /** @return whether the bit is set, bit 0 being the highest bit of the first byte */
    public static boolean isBitSet(byte[] data, int bit)
    {
        // For example, bit 9 is in byte 1 under mask 0x40.
        return (data[bit / 8] & (0x80 >> (bit % 8))) != 0;
    }

    /** @return the data as one big endian number shifted left by the bits, same length */
    public static byte[] shiftLeft(byte[] data, int bits)
    {
        byte[] result = new byte[data.length];
        // For example, {0x01, 0x80} shifted left by 1 gives {0x03, 0x00}. A shift by the full bit
        // length or more gives all zeros.
        for (int i = 0; i < data.length * 8 - bits; i++) {
            if (isBitSet(data, i + bits)) {
                result[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return result;
    }

    /** @return the data as one big endian number shifted right by the bits, same length */
    public static byte[] shiftRight(byte[] data, int bits)
    {
        byte[] result = new byte[data.length];
        for (int i = bits; i < data.length * 8; i++) {
            if (isBitSet(data, i - bits)) {
                result[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return result;
    }

    /** @return a copy of the address with all bits after the prefix cleared */
    public static byte[] maskBytes(byte[] address, int prefixLength)
    {
        byte[] result = address.clone();
        // For example, a prefix of 20 keeps the first two bytes and the top four bits of the
        // third.
        for (int i = 0; i < result.length * 8; i++) {
            if (i >= prefixLength) {
                result[i / 8] &= (byte) ~(0x80 >> (i % 8));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- copies and joins

    public static byte[] copyBytes(byte[] data)
    {
        return data == null ? null : data.clone();
    }

    public static <T> T[] copyArray(T[] array)
    {
        return array == null ? null : array.clone();
    }

    public static byte[] reverseBytes(byte[] data)
    {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = data[data.length - 1 - i];
        }
        return result;
    }

    /** Reverses the order of the elements in place. */
    public static void reorder(Object[] array)
    {
        if (array != null) {
            for (int i = 0, k = array.length - 1; i < k; i++, k--) {
                Object tmp = array[i];
                array[i] = array[k];
                array[k] = tmp;
            }
        }
    }

    public static byte[] concat(byte[] a, byte[] b)
    {
        if (a == null) {
            // If exactly one side is null, a copy of the other is returned. If both are null, the
            // result is null.
            return copyBytes(b);
        }
        if (b == null) {
            return copyBytes(a);
        }
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static <T> T[] concat(T[] a, T[] b)
    {
        // The result has the component type of a. Either array being null throws.
        T[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** @return the data with every occurrence of {@code search} replaced */
    public static byte[] replace(byte[] data, byte[] search, byte[] replacement)
    {
        // An empty search returns the input itself; otherwise a new array is returned.
        if (search.length == 0) {
            return data;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(data.length);
        int pos = 0;
        int found;
        while ((found = indexOf(search, data, pos)) >= 0) {
            out.write(data, pos, found - pos);
            out.write(replacement, 0, replacement.length);
            // Matches are replaced left to right without overlap, and the replacement is not
            // searched again. For example, "aaa" with "aa" replaced by "b" gives "ba".
            pos = found + search.length;
        }
        out.write(data, pos, data.length - pos);
        return out.toByteArray();
    }

    /** @return the array with the value added at the end */
    public static String[] appendToArray(String value, String[] array)
    {
        return concat(array, new String[] {value});
    }

    /** @return the values of {@code array} that are not in {@code removed} */
    public static String[] without(String[] array, String[] removed)
    {
        List<String> removedList = Arrays.asList(removed);
        // Uses equals and removes every occurrence. The remaining values keep their order.
        return Arrays.stream(array).filter(s -> !removedList.contains(s)).toArray(String[]::new);
    }

    public static <T> List<T> toList(T[] array)
    {
        return array == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(array));
    }

    /** @return the numbers as a set; empty for no array */
    public static Set<Long> toSet(int[] values)
    {
        Set<Long> set = new LinkedHashSet<>();
        // Duplicates are kept once, in first-seen order.
        for (int v : values == null ? new int[0] : values) {
            set.add((long) v);
        }
        return set;
    }

    /** @return the numbers of the texts; blank texts are left out */
    public static Long[] toLongArray(String[] values)
    {
        // A null element or a non-numeric text throws an exception.
        return Arrays.stream(values).map(String::trim).filter(s -> !s.isEmpty()).map(Long::valueOf).toArray(Long[]::new);
    }

    // ---------------------------------------------------------------- texts

    /** @return "null" or the length of the data, for log lines */
    public static String describe(byte[] data)
    {
        return data == null ? "null" : String.valueOf(data.length);
    }

    /** @return the first {@code max} values in brackets, followed by "..." if there are more */
    public static String toShortString(long[] values, int max)
    {
        if (values == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < Math.min(max, values.length); i++) {
            sb.append(i > 0 ? ", " : "").append(values[i]);
        }
        // The "..." is added only when more values exist than were shown.
        return sb.append(values.length > max ? ", ...]" : "]").toString();
    }
}
