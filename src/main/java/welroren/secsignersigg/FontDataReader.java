/*
 * Reads big-endian integers, 16.16 fixed values and byte strings from a byte array through one
 * shared cursor. Every read advances the cursor by the bytes it consumes, and seek and the skip
 * methods move it without reading. Callers therefore seek to a structure and then read its fields
 * in file order. Reads past the end throw ArrayIndexOutOfBoundsException.
 */
package welroren.secsignersigg;

import java.util.Arrays;

public class FontDataReader {
    private byte[] data;
    private int position;

    public FontDataReader(byte[] data) {
        this.data = data;
        position = 0;
    }

    public void seek(int position) {
        this.position = position;
    }

    private final int readUnsignedByte() {
        return (int)data[position++] & 0xff;
    }

    public void skip8() {
        position += 8;
    }
    
    public int readInt() {
        int ch1 = readUnsignedByte();
        int ch2 = readUnsignedByte();
        int ch3 = readUnsignedByte();
        int ch4 = readUnsignedByte();
        // Joins four bytes high byte first, so 00 00 01 02 gives 258. A first byte of 0x80 or more
        // gives a negative int.
        return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
    }
    
    public void skip4() {
        position += 4;
    }
    
    public int readUnsignedShort() {
        int ch1 = readUnsignedByte();
        int ch2 = readUnsignedByte();
        return (ch1 << 8) + (ch2 << 0);
    }
    
    public void skip2() {
        position += 2;
    }
    
    public int readByteValue() {
        return readUnsignedByte();
    }
    
    /**
     * Reinterprets the two bytes as signed, so FF FE gives -2.
     */
    public short readShort() {
        return (short)readUnsignedShort();
    }

    
    /**
     * Each byte is cast straight to char, so bytes of 0x80 and above become chars from U+FF80
     * upward.
     */
    public String readAscii(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append((char)data[position++]);
        }
        return sb.toString();
    }
    
    public String readPascalString() {
        int length = data[position++] & 0xff;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append((char)(data[position++] & 0xff));
        }
        return sb.toString();
    }

    public int readUShort() {
        int value = ((data[position] & 0xff) << 8) + (data[position + 1] & 0xff);
        position += 2;
        return value;
    }
    
    /**
     * Reads an integer part, then a fraction over 65536, so 00 02 80 00 gives 2.5.
     */
    public float readFixed() {
        int val1 = readUShort();
        int val2 = readUShort();
        if (val1 > 0x8000)
            val1 -= 0x10000;
        
        return val1 + val2 / (float)0x10000;
    }
    
    public byte readSignedByte() {
        return data[position++];
    }
    
    /**
     * Sign-extends one byte: 0xFF gives -1, while 0x7F stays 127.
     */
    public int readSignedByteAsInt() {
        int value = readByteValue();
        if (value > 0x7F) {
            value -= 0x100;
        }
        return value;
    }
    
    public int[] readUnsignedShortArray(int count) {
        int[] values = new int[count];
        Arrays.setAll(values, i -> readUnsignedShort());
        return values;
    }
    
    public int[] readByteArray(int count) {
        int[] values = new int[count];
        Arrays.setAll(values, i -> readByteValue());
        return values;
    }

}
