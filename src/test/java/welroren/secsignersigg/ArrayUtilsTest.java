/*
 * Checks the byte-array helpers against literal inputs and expected outputs: resizing a big-endian
 * number to a length, testing and shifting bits across the whole array, reading and writing
 * big-endian integers, and searching and replacing byte patterns. Each test stands alone, with no
 * shared state.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Fixed length numbers, bit shifts and searching, as the signature and GCM code use them.
 */
class ArrayUtilsTest {

    @Test
    void fixedLengthKeepsTheNumberOrFails() throws IOException {
        // Padding adds zero bytes on the left, so {1,2} at length 4 becomes {0,0,1,2}. Cutting
        // drops leading zero bytes, so the numeric value is the same either way.
        assertArrayEquals(new byte[] {0, 0, 1, 2}, ArrayUtils.fitToLength(new byte[] {1, 2}, 4));
        assertArrayEquals(new byte[] {1, 2}, ArrayUtils.fitToLength(new byte[] {0, 0, 1, 2}, 2));
        // With true, the zero in front of {0,1,2} is dropped to reach length 2. With false, {1,2}
        // is padded on the right, giving {1,2,0}.
        assertArrayEquals(new byte[] {1, 2}, ArrayUtils.getFixedLength(new byte[] {0, 1, 2}, 2, true));
        assertArrayEquals(new byte[] {1, 2, 0}, ArrayUtils.getFixedLength(new byte[] {1, 2}, 3, false));
        // Cutting {1,2,3} to 2 would drop a non-zero byte and change the number, so the call
        // throws instead.
        assertThrows(IOException.class, () -> ArrayUtils.getFixedLength(new byte[] {1, 2, 3}, 2, true));
        // truncate keeps the first bytes whatever their value, unlike the two calls above.
        assertArrayEquals(new byte[] {1, 2}, ArrayUtils.truncate(new byte[] {1, 2, 3}, 2));
    }

    @Test
    void bitsCountFromTheHighestBitOfTheFirstByte() {
        byte[] data = {(byte) 0x80, 0x01};
        // Bit 0 is the 0x80 bit of byte 0, and bit 15 is the 0x01 bit of byte 1.
        assertTrue(ArrayUtils.isBitSet(data, 0));
        assertTrue(ArrayUtils.isBitSet(data, 15));
        // Shifting left by one drops the 0x80 bit off the front and turns 0x01 into 0x02. Shifting
        // right turns 0x80 into 0x40 and drops the 0x01 bit off the end.
        assertArrayEquals(new byte[] {0x00, 0x02}, ArrayUtils.shiftLeft(data, 1));
        assertArrayEquals(new byte[] {0x40, 0x00}, ArrayUtils.shiftRight(data, 1));
        assertArrayEquals(new byte[] {(byte) 192, (byte) 168, 0, 0}, ArrayUtils.maskBytes(new byte[] {(byte) 192, (byte) 168, 7, 9}, 16));
    }

    @Test
    void numbersAreBigEndian() {
        byte[] data = {0x12, 0x34, (byte) 0xff, (byte) 0xfe, (byte) 0xfd, (byte) 0xfc};
        assertEquals(0x1234, ArrayUtils.readUInt16(data, 0));
        // Four bytes read from offset 2 come back as a long, so 0xfffefdfc stays positive instead
        // of wrapping to a negative int.
        assertEquals(0xfffefdfcL, ArrayUtils.readUInt32(data, 2));
        byte[] counter = new byte[4];
        // The highest byte is written first, at the given offset.
        ArrayUtils.writeInt(0x01020304, counter, 0);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, counter);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 0}, ArrayUtils.longToBytes(256));
    }

    @Test
    void searchingAndReplacing() {
        byte[] data = "abcabc".getBytes();
        // Starting at 1 skips the match at 0, so the next one, at 3, is found.
        assertEquals(3, ArrayUtils.indexOf("abc".getBytes(), data, 1));
        assertEquals(3, ArrayUtils.lastIndexOf("abc".getBytes(), data));
        // The range given by 0 and 2 does not reach the "c" at index 2, so -1 is returned.
        assertEquals(-1, ArrayUtils.indexOfInRange("c".getBytes(), data, 0, 2));
        // Every occurrence is replaced, not just the first.
        assertArrayEquals("xbcxbc".getBytes(), ArrayUtils.replace(data, "a".getBytes(), "x".getBytes()));
    }
}
