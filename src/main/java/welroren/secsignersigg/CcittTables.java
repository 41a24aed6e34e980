package welroren.secsignersigg;

/**
 * The code tables of ITU-T T.4 and T.6 (CCITT Group 3 and 4 fax coding) in the form the encoder
 * writes them: each entry holds the code bits left-aligned in its top 13 bits and the code
 * length in its low 16 bits. Index 0 is white, index 1 is black.
 */
public class CcittTables {

    /** Terminating codes of the white runs 0 to 63 (T.4 table 2). */
    private static final String[] WHITE_TERMINATING = {
        "00110101", "000111", "0111", "1000", "1011", "1100", "1110", "1111",
        "10011", "10100", "00111", "01000", "001000", "000011", "110100", "110101",
        "101010", "101011", "0100111", "0001100", "0001000", "0010111", "0000011", "0000100",
        "0101000", "0101011", "0010011", "0100100", "0011000", "00000010", "00000011", "00011010",
        "00011011", "00010010", "00010011", "00010100", "00010101", "00010110", "00010111", "00101000",
        "00101001", "00101010", "00101011", "00101100", "00101101", "00000100", "00000101", "00001010",
        "00001011", "01010010", "01010011", "01010100", "01010101", "00100100", "00100101", "01011000",
        "01011001", "01011010", "01011011", "01001010", "01001011", "00110010", "00110011", "00110100" };

    /** Terminating codes of the black runs 0 to 63 (T.4 table 2). */
    private static final String[] BLACK_TERMINATING = {
        "0000110111", "010", "11", "10", "011", "0011", "0010", "00011",
        "000101", "000100", "0000100", "0000101", "0000111", "00000100", "00000111", "000011000",
        "0000010111", "0000011000", "0000001000", "00001100111", "00001101000", "00001101100", "00000110111", "00000101000",
        "00000010111", "00000011000", "000011001010", "000011001011", "000011001100", "000011001101", "000001101000", "000001101001",
        "000001101010", "000001101011", "000011010010", "000011010011", "000011010100", "000011010101", "000011010110", "000011010111",
        "000001101100", "000001101101", "000011011010", "000011011011", "000001010100", "000001010101", "000001010110", "000001010111",
        "000001100100", "000001100101", "000001010010", "000001010011", "000000100100", "000000110111", "000000111000", "000000100111",
        "000000101000", "000001011000", "000001011001", "000000101011", "000000101100", "000001011010", "000001100110", "000001100111" };

    /** Makeup codes of the white runs 64 to 1728 (T.4 table 3). */
    private static final String[] WHITE_MAKEUP = {
        "11011", "10010", "010111", "0110111", "00110110", "00110111", "01100100", "01100101",
        "01101000", "01100111", "011001100", "011001101", "011010010", "011010011", "011010100", "011010101",
        "011010110", "011010111", "011011000", "011011001", "011011010", "011011011", "010011000", "010011001",
        "010011010", "011000", "010011011" };

    /** Makeup codes of the black runs 64 to 1728 (T.4 table 3). */
    private static final String[] BLACK_MAKEUP = {
        "0000001111", "000011001000", "000011001001", "000001011011", "000000110011", "000000110100", "000000110101", "0000001101100",
        "0000001101101", "0000001001010", "0000001001011", "0000001001100", "0000001001101", "0000001110010", "0000001110011", "0000001110100",
        "0000001110101", "0000001110110", "0000001110111", "0000001010010", "0000001010011", "0000001010100", "0000001010101", "0000001011010",
        "0000001011011", "0000001100100", "0000001100101" };

    /** Makeup codes of the runs 1792 to 2560 of both colors (T.4 table 4). */
    private static final String[] EXTENDED_MAKEUP = {
        "00000001000", "00000001100", "00000001101", "000000010010", "000000010011", "000000010100", "000000010101",
        "000000010110", "000000010111", "000000011100", "000000011101", "000000011110", "000000011111" };

    /** Terminating codes by color and run length 0 to 63. */
    public static final int[][] terminatingCodes = {
        entries(WHITE_TERMINATING, 0), entries(BLACK_TERMINATING, 0) };

    /** Makeup codes by color and run length / 64, 1 to 40; index 0 is not used. */
    public static final int[][] makeupCodes = {
        makeup(WHITE_MAKEUP), makeup(BLACK_MAKEUP) };

    /** The pass mode code (T.4 table 5). */
    public static final int[] passCodes = entries(new String[] { "0001" }, 0);

    /** The horizontal mode code (T.4 table 5). */
    public static final int[] horizontalCodes = entries(new String[] { "001" }, 0);

    /**
     * The vertical mode codes by b1 - a1 + 3: VR3, VR2, VR1, V0, VL1, VL2, VL3 (T.4 table 5).
     */
    public static final int[] verticalCodes = entries(new String[] {
        "0000011", "000011", "011", "1", "010", "000010", "0000010" }, 0);

    /** The number of leading zero bits of a byte; 8 for the byte 0. */
    public static final int[] leadingZeros = new int[256];

    /** Each byte with its bit order reversed. */
    public static final byte[] bitReverse = new byte[256];

    static {
        // Both lookup tables are filled once, when the class loads, before any encoder can read
        // them.
        for (int i = 0; i < 256; i++) {
            // numberOfLeadingZeros counts over 32 bits, so 24 is taken off for the bits above the
            // byte. For example, 0x10 gives 27 - 24 = 3, and 0 gives 32 - 24 = 8.
            leadingZeros[i] = Integer.numberOfLeadingZeros(i) - 24;
            // Integer.reverse moves the low byte to the top, and >>> 24 brings it back down, e.g.
            // 0x01 gives 0x80 and 0x03 gives 0xC0.
            bitReverse[i] = (byte) (Integer.reverse(i) >>> 24);
        }
    }

    private static int[] entries(String[] codes, int offset) {
        // Slots below offset stay 0 and hold no code.
        int[] result = new int[offset + codes.length];
        for (int i = 0; i < codes.length; i++) {
            result[offset + i] = entry(codes[i]);
        }
        return result;
    }

    private static int[] makeup(String[] colorCodes) {
        // Offset 1 puts run 64 at index 1. The 27 color codes fill indices 1 to 27, so the shared
        // extended codes start at index 28 (28 * 64 = 1792).
        int[] result = entries(colorCodes, 1);
        // 41 slots cover index 0 plus 40 makeup lengths, up to 40 * 64 = 2560.
        int[] all = new int[41];
        System.arraycopy(result, 0, all, 0, result.length);
        for (int i = 0; i < EXTENDED_MAKEUP.length; i++) {
            all[result.length + i] = entry(EXTENDED_MAKEUP[i]);
        }
        return all;
    }

    /**
     * @return the code bits left-aligned in the top bits and the length in the low 16 bits
     */
    private static int entry(String code) {
        // For example, "011" gives (3 << 29) | 3 = 0x60000003. Code bits and length stay apart
        // only while a code has no more than 13 bits.
        return (Integer.parseInt(code, 2) << (32 - code.length())) | code.length();
    }

    /**
     * @return the length of a code entry
     */
    static int lengthOf(int entry) {
        // The low 16 bits hold the length, which is at most 13 in these tables.
        return entry & 0xFFFF;
    }

    /**
     * @return the code bits of a code entry, right-aligned
     */
    static int bitsOf(int entry) {
        // The mask keeps the top 13 bits, and the shift right-aligns them, e.g. 0x60000003 gives
        // 0x60000000 >>> 29 = 3.
        return (entry & 0xFFF80000) >>> (32 - lengthOf(entry));
    }
}
