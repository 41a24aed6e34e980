package welroren.secsignersigg;

/**
 * The lookup tables of the MMR (T.6) decoder of JBIG2 generic regions, built from the T.4 codes
 * in {@link CcittTables}. Each entry is {code length, value}; {-1, -1} marks a bit pattern that
 * starts no code. The value of a run code is its run length; the value of a 2D mode code is 0 for
 * pass, 1 for horizontal, 2 for V0, 3 to 5 for VR1 to VR3 and 6 to 8 for VL1 to VL3.
 */
public class MmrCodeTables {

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
        for (int run = 0; run < 64; run++) {
            enterWhite(term[0][run], run);
            enterBlack(term[1][run], run);
        }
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
        if (len >= 7 && CcittTables.bitsOf(code) >>> (len - 7) == 0) {
            enter(whiteLongCodes, 12, 0, code, run);
        } else {
            enter(whiteShortCodes, 9, 0, code, run);
        }
    }

    private static void enterBlack(int code, int run) {
        int len = CcittTables.lengthOf(code);
        int bits = CcittTables.bitsOf(code);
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
        for (int w = bits << (windowBits - len); w < (bits + 1) << (windowBits - len); w++) {
            table[(w & (table.length + offset - 1)) - offset] = entry;
        }
    }

    private static int[][] table(int size) {
        int[][] table = new int[size][];
        java.util.Arrays.fill(table, NONE);
        return table;
    }
}
