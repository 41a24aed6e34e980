package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The CBOR items of a COSE key and of the authenticator extensions.
 */
class CborReaderTest {

    private static ByteArrayInputStream stream(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return new ByteArrayInputStream(data);
    }

    @Test
    void coseKeyMapIsReadItemByItemWithoutReadingAhead() throws IOException {
        // {1: 2, 3: -7, -2: h'0102'} followed by one byte that belongs to the caller
        ByteArrayInputStream in = stream(0xa3, 0x01, 0x02, 0x03, 0x26, 0x21, 0x42, 0x01, 0x02, 0xff);
        // The trailing 0xff belongs to the caller: one byte still available at the end shows the
        // reader takes nothing beyond the items it returns.
        CborReader reader = new CborReader(in);
        assertEquals(3, reader.readMapLength());
        assertEquals(1, reader.readLong());
        // readMajorType only looks at the next item, so the readLong after it still reads the
        // value 2.
        assertEquals(MajorType.UNSIGNED_INTEGER, reader.readMajorType());
        assertEquals(2, reader.readLong());
        assertEquals(3, reader.readLong());
        // 0x26 is a negative integer, -1 - 6 = -7; the key 0x21 likewise gives -2.
        assertEquals(MajorType.NEGATIVE_INTEGER, reader.readMajorType());
        assertEquals(-7, reader.readLong());
        assertEquals(-2, reader.readLong());
        // 0x42 opens a byte string of two bytes, 01 02.
        assertArrayEquals(new byte[] {1, 2}, reader.readByteString());
        assertEquals(1, in.available());
    }

    @Test
    void nestedItemsLongLengthsAndTheEnd() throws IOException {
        // {"a": [true, 1000]} then the end of the data
        CborReader reader = new CborReader(stream(0xa1, 0x61, 0x61, 0x82, 0xf5, 0x19, 0x03, 0xe8));
        // 0x19 0x03 0xe8 is an unsigned integer in the two following bytes, 0x03e8 = 1000, and
        // 0xf5 is true; integers come back as Long.
        assertEquals(Map.of("a", List.of(Boolean.TRUE, 1000L)), reader.readNext());
        // At the end of the data both calls return null instead of throwing.
        assertNull(reader.readMajorType());
        assertNull(reader.readNext());
        // 0x61 starts a text string of one byte, which readLong refuses.
        assertThrows(IOException.class, () -> new CborReader(stream(0x61, 0x61)).readLong());
        // 0x43 announces a byte string of three bytes, but only one follows.
        assertThrows(IOException.class, () -> new CborReader(stream(0x43, 0x01)).readByteString());
    }
}
