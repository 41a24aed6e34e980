package welroren.secsignersigg;

import java.util.BitSet;

/**
 * Growable bit string whose bits beyond the length are never read.
 */
public final class BitStringBuilder implements Cloneable {
    
    // The modifiable bit string. Always has length equal to that of the builder.
    private BitSet bits;
    
    // Always non-negative.
    private int length;
    
    
    // Creates an empty bit string whose length is 0.
    public BitStringBuilder() {
        bits = new BitSet();
        length = 0;
    }
    
    
    /*---- Methods ----*/
    
    // Returns the length of this bit string, which is a non-negative number.
    public int getLength() {
        return length;
    }
    
    
    // Returns an array of bytes representing this bit string.
    // The length is exactly ceil(bitLength / 8). Each byte uses the MSB-to-LSB order.
    // If the bit length is not a multiple of 8, then the last byte is padded with zeros in the bottom bits.
    public byte[] toByteArray() {
        byte[] result = new byte[(length + 7) / 8];
        
        for (int i = 0; i < length; i++) {
            // Bit i goes to byte i/8 at position 7 - i%8, so bit 0 is the top bit of the first
            // byte.
            result[i >>> 3] |= (bits.get(i) ? 1 : 0) << (7 - (i & 7));
        }
        return result;
    }
    
    
    // Appends the lowest bitWidth bits of bitValue, most significant bit first.
    public void appendValue(final int bitValue, final int bitWidth) {
        // Widths above 31 are refused, and the value must fit in the width; for example 5 with
        // width 2 fails because 5 >>> 2 is 1.
        if (bitWidth < 0 || bitWidth > 31 || bitValue >>> bitWidth != 0) {
            throw new IllegalArgumentException("Value out of range");
        }
        for (int i = bitWidth - 1; i >= 0; i--, length++) { // Append bit
            bits.set(length, QrCodeGenerator.getBit(bitValue, i));
        }
    }
    
    
    /**
     * Appends all bits of the encoded block after the current ones, keeping their order.
     */
    public void appendBits(final EncodedBits encodedBits) {
        BitStringBuilder otherBits = encodedBits.bits;
        for (int i = 0; i < otherBits.length; i++, length++) {
            bits.set(length, otherBits.bits.get(i));
        }
    }
    
    @Override
    public BitStringBuilder clone() {
        try {
            BitStringBuilder result = (BitStringBuilder)super.clone();
            // The bit set is cloned too, so the copy and the original can be appended to
            // independently.
            result.bits = (BitSet) result.bits.clone();
            return result;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
