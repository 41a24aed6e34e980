package welroren.secsignersigg;

/**
 * The lookup tables of the MMR (T.6) decoder of JBIG2 generic regions, built from the T.4 codes
 * in {@link CcittTables}. Each entry is {code length, value}; {-1, -1} marks a bit pattern that
 * starts no code. The value of a run code is its run length; the value of a 2D mode code is 0 for
 * pass, 1 for horizontal, 2 for V0, 3 to 5 for VR1 to VR3 and 6 to 8 for VL1 to VL3.
 */
public class MmrCodeTables {

    /**
     * One array is shared by every unused slot, so table entries must never be changed in place.
     */
    private static final int[] NONE = { -1, -1 };

    /** 2D mode codes by 7 bits. */
    public static final int[][] twoDimensionalCodes = table(128);

    /** White codes that start with 0000000 (the extended makeup codes), by the low 5 of 12 bits. */
    public static final int[][] whiteLongCodes = table(32);

    /** The other white codes, by 9 bits. */
    public static final int[][] whiteShortCodes = table(512);

    /** Black codes that start with 000000, by the low 7 of 13 bits. */
    public static final int[][] blackLongCodes = table(128);

    /** Black codes that start with 0000 but not 000000, by 12 bits less 64. */
    public static final int[][] blackMediumCodes = table(192);

    /** Black codes that do not start with 0000, by 6 bits. */
    public static final int[][] blackShortCodes = table(64);

    static {
        int[][] term = CcittTables.terminatingCodes;
        int[][] makeup = CcittTables.makeupCodes;
        // Terminating codes cover run lengths 0 to 63.
        for (int run = 0; run < 64; run++) {
            enterWhite(term[0][run], run);
            enterBlack(term[1][run], run);
        }
        // Makeup codes cover 64 to 2560 in steps of 64; index 0 of makeupCodes is not read.
        for (int i = 1; i <= 40; i++) {
            enterWhite(makeup[0][i], i * 64);
            enterBlack(makeup[1][i], i * 64);
        }
        enter(twoDimensionalCodes, 7, 0, CcittTables.passCodes[0], 0);
        enter(twoDimensionalCodes, 7, 0, CcittTables.horizontalCodes[0], 1);
        // verticalCodes holds VR3, VR2, VR1, V0, VL1, VL2, VL3.
        int[] modes = { 5, 4, 3, 2, 6, 7, 8 };
        for (int d = 0; d < 7; d++) {
            enter(twoDimensionalCodes, 7, 0, CcittTables.verticalCodes[d], modes[d]);
        }
    }

    private static void enterWhite(int code, int run) {
        int len = CcittTables.lengthOf(code);
        // Seven leading zero bits mark the extended makeup codes, which need the 12-bit window.
        if (len >= 7 && CcittTables.bitsOf(code) >>> (len - 7) == 0) {
            enter(whiteLongCodes, 12, 0, code, run);
        } else {
            enter(whiteShortCodes, 9, 0, code, run);
        }
    }

    private static void enterBlack(int code, int run) {
        int len = CcittTables.lengthOf(code);
        int bits = CcittTables.bitsOf(code);
        // Six leading zeros need 13 bits. With four to five leading zeros, a 12-bit index lies in
        // 64 to 255, hence the offset 64 and the 192 entries.
        if (len >= 6 && bits >>> (len - 6) == 0) {
            enter(blackLongCodes, 13, 0, code, run);
        } else if (len >= 4 && bits >>> (len - 4) == 0) {
            enter(blackMediumCodes, 12, 64, code, run);
        } else {
            enter(blackShortCodes, 6, 0, code, run);
        }
    }

    /**
     * Enters a code into every index of a table over windowBits bits that starts with the code;
     * the indexes are counted from offset.
     */
    private static void enter(int[][] table, int windowBits, int offset, int code, int value) {
        int len = CcittTables.lengthOf(code);
        int bits = CcittTables.bitsOf(code);
        int[] entry = { len, value };
        // Fills every window value whose top len bits are the code, e.g. a 4-bit code in a 7-bit
        // window fills 8 slots. len must not exceed windowBits.
        for (int w = bits << (windowBits - len); w < (bits + 1) << (windowBits - len); w++) {
            // table.length + offset must be a power of two for the mask, e.g. 192 + 64 - 1 = 255,
            // or 31 for the 32-entry white table.
            table[(w & (table.length + offset - 1)) - offset] = entry;
        }
    }

    private static int[][] table(int size) {
        int[][] table = new int[size][];
        java.util.Arrays.fill(table, NONE);
        return table;
    }

    /** RANGELEN of the line that ends a JBIG2 Huffman table. */
    public static final int END = -1;

    /** RANGELEN of the out-of-band line of a JBIG2 Huffman table. */
    public static final int OOB = -2;

    /** RANGELEN of the lower range line of a JBIG2 Huffman table: 32 bits counted down from RANGELOW. */
    public static final int LOWER_RANGE = -3;

    /*
     * The standard Huffman tables B.1 to B.15 of ITU-T T.88 (JBIG2), one line each
     * {RANGELOW, PREFLEN, RANGELEN, code}, in the order of the standard, which fixes the order
     * of the prefix codes of one length; the code is filled in when the table is built. A line
     * with RANGELEN 32 and no marker is the upper range line.
     */
    public static final int[][] tableB1 = { {0, 1, 4, 0}, {16, 2, 8, 0}, {272, 3, 16, 0}, {65808, 3, 32, 0}, {0, 0, END} };
    /**
     * E.g. in tableB1 {16, 2, 8} covers 16 to 271, so the next line starts at 272. In tableB3 the
     * lower range line covers -257 and below.
     */
    public static final int[][] tableB2 = { {0, 1, 0, 0}, {1, 2, 0, 0}, {2, 3, 0, 0}, {3, 4, 3, 0}, {11, 5, 6, 0}, {75, 6, 32, 0}, {0, 6, OOB, 0}, {0, 0, END} };
    public static final int[][] tableB3 = { {-256, 8, 8, 0}, {0, 1, 0, 0}, {1, 2, 0, 0}, {2, 3, 0, 0}, {3, 4, 3, 0}, {11, 5, 6, 0}, {-257, 8, LOWER_RANGE, 0}, {75, 7, 32, 0}, {0, 6, OOB, 0}, {0, 0, END} };
    public static final int[][] tableB4 = { {1, 1, 0, 0}, {2, 2, 0, 0}, {3, 3, 0, 0}, {4, 4, 3, 0}, {12, 5, 6, 0}, {76, 5, 32, 0}, {0, 0, END} };
    public static final int[][] tableB5 = { {-255, 7, 8, 0}, {1, 1, 0, 0}, {2, 2, 0, 0}, {3, 3, 0, 0}, {4, 4, 3, 0}, {12, 5, 6, 0}, {-256, 7, LOWER_RANGE, 0}, {76, 6, 32, 0}, {0, 0, END} };
    public static final int[][] tableB6 = { {-2048, 5, 10, 0}, {-1024, 4, 9, 0}, {-512, 4, 8, 0}, {-256, 4, 7, 0}, {-128, 5, 6, 0}, {-64, 5, 5, 0}, {-32, 4, 5, 0}, {0, 2, 7, 0}, {128, 3, 7, 0}, {256, 3, 8, 0}, {512, 4, 9, 0}, {1024, 4, 10, 0}, {-2049, 6, LOWER_RANGE, 0}, {2048, 6, 32, 0}, {0, 0, END} };
    public static final int[][] tableB7 = { {-1024, 4, 9, 0}, {-512, 3, 8, 0}, {-256, 4, 7, 0}, {-128, 5, 6, 0}, {-64, 5, 5, 0}, {-32, 4, 5, 0}, {0, 4, 5, 0}, {32, 5, 5, 0}, {64, 5, 6, 0}, {128, 4, 7, 0}, {256, 3, 8, 0}, {512, 3, 9, 0}, {1024, 3, 10, 0}, {-1025, 5, LOWER_RANGE, 0}, {2048, 5, 32, 0}, {0, 0, END} };
    public static final int[][] tableB8 = { {-15, 8, 3, 0}, {-7, 9, 1, 0}, {-5, 8, 1, 0}, {-3, 9, 0, 0}, {-2, 7, 0, 0}, {-1, 4, 0, 0}, {0, 2, 1, 0}, {2, 5, 0, 0}, {3, 6, 0, 0}, {4, 3, 4, 0}, {20, 6, 1, 0}, {22, 4, 4, 0}, {38, 4, 5, 0}, {70, 5, 6, 0}, {134, 5, 7, 0}, {262, 6, 7, 0}, {390, 7, 8, 0}, {646, 6, 10, 0}, {-16, 9, LOWER_RANGE, 0}, {1670, 9, 32, 0}, {0, 2, OOB, 0}, {0, 0, END} };
    public static final int[][] tableB9 = { {-31, 8, 4, 0}, {-15, 9, 2, 0}, {-11, 8, 2, 0}, {-7, 9, 1, 0}, {-5, 7, 1, 0}, {-3, 4, 1, 0}, {-1, 3, 1, 0}, {1, 3, 1, 0}, {3, 5, 1, 0}, {5, 6, 1, 0}, {7, 3, 5, 0}, {39, 6, 2, 0}, {43, 4, 5, 0}, {75, 4, 6, 0}, {139, 5, 7, 0}, {267, 5, 8, 0}, {523, 6, 8, 0}, {779, 7, 9, 0}, {1291, 6, 11, 0}, {-32, 9, LOWER_RANGE, 0}, {3339, 9, 32, 0}, {0, 2, OOB, 0}, {0, 0, END} };
    public static final int[][] tableB10 = { {-21, 7, 4, 0}, {-5, 8, 0, 0}, {-4, 7, 0, 0}, {-3, 5, 0, 0}, {-2, 2, 2, 0}, {2, 5, 0, 0}, {3, 6, 0, 0}, {4, 7, 0, 0}, {5, 8, 0, 0}, {6, 2, 6, 0}, {70, 5, 5, 0}, {102, 6, 5, 0}, {134, 6, 6, 0}, {198, 6, 7, 0}, {326, 6, 8, 0}, {582, 6, 9, 0}, {1094, 6, 10, 0}, {2118, 7, 11, 0}, {-22, 8, LOWER_RANGE, 0}, {4166, 8, 32, 0}, {0, 2, OOB, 0}, {0, 0, END} };
    public static final int[][] tableB11 = { {1, 1, 0, 0}, {2, 2, 1, 0}, {4, 4, 0, 0}, {5, 4, 1, 0}, {7, 5, 1, 0}, {9, 5, 2, 0}, {13, 6, 2, 0}, {17, 7, 2, 0}, {21, 7, 3, 0}, {29, 7, 4, 0}, {45, 7, 5, 0}, {77, 7, 6, 0}, {141, 7, 32, 0}, {0, 0, END} };
    public static final int[][] tableB12 = { {1, 1, 0, 0}, {2, 2, 0, 0}, {3, 3, 1, 0}, {5, 5, 0, 0}, {6, 5, 1, 0}, {8, 6, 1, 0}, {10, 7, 0, 0}, {11, 7, 1, 0}, {13, 7, 2, 0}, {17, 7, 3, 0}, {25, 7, 4, 0}, {41, 8, 5, 0}, {73, 8, 32, 0}, {0, 0, END} };
    public static final int[][] tableB13 = { {1, 1, 0, 0}, {2, 3, 0, 0}, {3, 4, 0, 0}, {4, 5, 0, 0}, {5, 4, 1, 0}, {7, 3, 3, 0}, {15, 6, 1, 0}, {17, 6, 2, 0}, {21, 6, 3, 0}, {29, 6, 4, 0}, {45, 6, 5, 0}, {77, 7, 6, 0}, {141, 7, 32, 0}, {0, 0, END} };
    public static final int[][] tableB14 = { {-2, 3, 0, 0}, {-1, 3, 0, 0}, {0, 1, 0, 0}, {1, 3, 0, 0}, {2, 3, 0, 0}, {0, 0, END} };
    public static final int[][] tableB15 = { {-24, 7, 4, 0}, {-8, 6, 2, 0}, {-4, 5, 1, 0}, {-2, 4, 0, 0}, {-1, 3, 0, 0}, {0, 1, 0, 0}, {1, 3, 0, 0}, {2, 4, 0, 0}, {3, 5, 1, 0}, {5, 6, 2, 0}, {9, 7, 4, 0}, {-25, 7, LOWER_RANGE, 0}, {25, 7, 32, 0}, {0, 0, END} };

    static {
        // Static blocks run in textual order, so this block must stay below the table fields or it
        // would see null arrays.
        for (int[][] table : new int[][][] { tableB1, tableB2, tableB3, tableB4, tableB5, tableB6, tableB7, tableB8,
                tableB9, tableB10, tableB11, tableB12, tableB13, tableB14, tableB15 }) {
            // The END line has only three fields and is left out, so only the lines before it are
            // built.
            IntegerDecoder.buildTable(table, table.length - 1);
        }
    }
}
