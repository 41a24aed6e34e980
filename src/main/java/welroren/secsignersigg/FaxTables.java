package welroren.secsignersigg;

/**
 * The lookup tables of the CCITT fax decoder, built from the T.4 codes in {@link CcittTables}.
 * A run code entry holds the run length from bit 5 up, the number of code bits used in bits 1 to
 * 4 and, in bit 0, 1 for a makeup code (the run goes on) or 0 for a terminating code. A code
 * length of 12 in these bits marks the prefix 00000001 of the extended makeup codes, which are
 * looked up in {@link #whiteMakeupCodes}; 15 marks an end of line; 0 an invalid code.
 */
public class FaxTables {

    private static final int EXTENDED = 12;
    private static final int EOL = 15;

    /** White codes by their first 10 bits. */
    public static final int[] whiteCodes = new int[1024];

    /**
     * The extended makeup codes (both colors) by the 4 bits after their prefix 00000001: the run
     * length from bit 4 up and the number of these 4 bits that the code uses in bits 1 to 3.
     */
    public static final short[] whiteMakeupCodes = new short[16];

    /**
     * Black codes by their first 4 bits; the run length 100 sends the decoder on to
     * {@link #blackLongCodes} (codes 0000...), 200 to {@link #extensionCodes} (codes 0001...).
     */
    public static final short[] blackShortCodes = new short[16];

    /** Black codes that start with 0000, by their next 9 bits. */
    public static final short[] blackLongCodes = new short[512];

    /** Black codes that start with 0001, by their next 2 bits. */
    public static final short[] extensionCodes = new short[4];

    /**
     * The 2D mode codes by 7 bits: the mode in bits 3 to 6 (0 pass, 1 horizontal, 2 to 8 the
     * vertical modes VL3 to VR3 with a1 = b1 + mode - 5, 15 invalid) and the code length in bits
     * 0 to 2.
     */
    public static final byte[] twoDCodes = new byte[128];

    /** Each byte with its bit order reversed, for fill order 2. */
    public static final byte[] reverseBits = CcittTables.bitReverse;

    /** Masks of the n low bits of a byte. */
    public static final int[] lowBitMasks = { 0x00, 0x01, 0x03, 0x07, 0x0f, 0x1f, 0x3f, 0x7f, 0xff };

    /** Masks of the n high bits of a byte. */
    public static final int[] highBitMasks = { 0x00, 0x80, 0xc0, 0xe0, 0xf0, 0xf8, 0xfc, 0xfe, 0xff };

    static {
        int[][] term = CcittTables.terminatingCodes;
        int[][] makeup = CcittTables.makeupCodes;

        // White: every code fits into 10 bits except the extended makeup codes and the EOL.
        for (int run = 0; run < 64; run++) {
            // Terminating codes cover runs 0 to 63. Run, code length and makeup bit share one int,
            // e.g. run 5 with a 4-bit code gives 5<<5 | 4<<1 | 0 = 168.
            fill(whiteCodes, 10, term[0][run], 0, run, 0);
        }
        for (int i = 1; i <= 27; i++) {
            // Makeup codes 1 to 27 are runs 64 to 1728, in steps of 64.
            fill(whiteCodes, 10, makeup[0][i], 0, i * 64, 1);
        }
        for (int idx = 4; idx < 8; idx++) {
            // The 10-bit indexes 4 to 7 are 00000001xx, the prefix of the extended makeup codes.
            whiteCodes[idx] = EXTENDED << 1;
        }
        // Index 0, ten zero bits, can only start the EOL code 000000000001.
        whiteCodes[0] = EOL << 1;

        // Extended makeup codes, by the 4 bits after 00000001.
        for (int i = 28; i <= 40; i++) {
            // Extended codes are 11 or 12 bits long, so 3 or 4 bits follow the prefix. A 3-bit
            // suffix fills two entries, e.g. 100 fills indexes 8 and 9.
            int len = CcittTables.lengthOf(makeup[0][i]) - 8;
            int suffix = CcittTables.bitsOf(makeup[0][i]) & ((1 << len) - 1);
            for (int idx = suffix << (4 - len); idx < (suffix + 1) << (4 - len); idx++) {
                whiteMakeupCodes[idx] = (short) ((i * 64) << 4 | len << 1);
            }
        }

        // Black: codes up to 4 bits directly, codes 0001... and 0000... in the next tables.
        int[] shortTable = new int[16];
        int[] longTable = new int[512];
        int[] extensionTable = new int[4];
        for (int run = 0; run < 64; run++) {
            fillBlack(shortTable, longTable, extensionTable, term[1][run], run, 0);
        }
        for (int i = 1; i <= 27; i++) {
            fillBlack(shortTable, longTable, extensionTable, makeup[1][i], i * 64, 1);
        }
        // 0000 and 0001 are not codes themselves. They send the decoder to the long and extension
        // tables.
        shortTable[0] = 100 << 5;
        shortTable[1] = 200 << 5;
        // The 9-bit indexes 32 to 63 are 0001xxxxx after 0000, i.e. the extended prefix 00000001.
        for (int idx = 32; idx < 64; idx++) {
            longTable[idx] = EXTENDED << 1;
        }
        // Indexes 2 and 3 are eleven zeros and a one after the leading 0000, i.e. the EOL code
        // plus any further bit.
        longTable[2] = EOL << 1;
        longTable[3] = EOL << 1;
        copy(shortTable, blackShortCodes);
        copy(longTable, blackLongCodes);
        copy(extensionTable, extensionCodes);

        // 2D mode codes.
        for (int idx = 0; idx < 128; idx++) {
            // Every 7-bit pattern starts invalid (mode 15, length 0) until a mode code covers it.
            twoDCodes[idx] = (byte) (15 << 3);
        }
        fill2D(CcittTables.passCodes[0], 0);
        fill2D(CcittTables.horizontalCodes[0], 1);
        // E.g. d = 3 is V0 (a1 = b1) and gets mode 5.
        for (int d = 0; d < 7; d++) {
            // verticalCodes[d] is the code of a1 - b1 = 3 - d, the mode of a1 - b1 = mode - 5.
            fill2D(CcittTables.verticalCodes[d], 8 - d);
        }
    }

    /**
     * Enters a code into a table indexed by the next tableBits bits after skip code bits.
     */
    private static void fill(int[] table, int tableBits, int code, int skip, int run, int isMakeup) {
        int len = CcittTables.lengthOf(code) - skip;
        int bits = CcittTables.bitsOf(code) & ((1 << len) - 1);
        // A len-bit code fills all 2^(tableBits - len) entries it prefixes, e.g. a 4-bit code in a
        // 10-bit table fills 64.
        for (int idx = bits << (tableBits - len); idx < (bits + 1) << (tableBits - len); idx++) {
            table[idx] = run << 5 | len << 1 | isMakeup;
        }
    }

    private static void fillBlack(int[] shortTable, int[] longTable, int[] extensionTable, int code, int run,
            int isMakeup) {
        int len = CcittTables.lengthOf(code);
        if (len <= 4) {
            fill(shortTable, 4, code, 0, run, isMakeup);
        } else if (CcittTables.bitsOf(code) >>> (len - 4) == 1) {
            fill(extensionTable, 2, code, 4, run, isMakeup);
        } else {
            fill(longTable, 9, code, 4, run, isMakeup);
        }
    }

    private static void fill2D(int code, int mode) {
        int len = CcittTables.lengthOf(code);
        int bits = CcittTables.bitsOf(code);
        // E.g. the 1-bit V0 code "1" fills all 64 indexes from 64 to 127.
        for (int idx = bits << (7 - len); idx < (bits + 1) << (7 - len); idx++) {
            twoDCodes[idx] = (byte) (mode << 3 | len);
        }
    }

    private static void copy(int[] from, short[] to) {
        for (int i = 0; i < from.length; i++) {
            to[i] = (short) from[i];
        }
    }
}
