package welroren.secsignersigg;

import java.io.EOFException;

/**
 * Decodes integers with the Huffman tables of JBIG2 (T.88 B.4). A table has one line
 * {RANGELOW, PREFLEN, RANGELEN, code} per range, as in {@link MmrCodeTables}, and ends with a line
 * of RANGELEN {@link MmrCodeTables#END}.
 */
public class IntegerDecoder {

	final ByteArrayBitInputStream input;
	private boolean lastValueValid;

	public IntegerDecoder(ByteArrayBitInputStream input) {
		this.input = input;
	}

	/**
	 * Assigns the prefix codes to the first count lines of the table from their prefix lengths
	 * (T.88 B.3) and returns the table.
	 */
	public static int[][] buildTable(int[][] table, int count) {
		int maxLength = 0;
		for (int i = 0; i < count; i++) {
			maxLength = Math.max(maxLength, table[i][1]);
		}
		int code = 0;
		// Codes are assigned by length, then in table order within a length: lengths 1, 2, 3, 3
		// give 0, 10, 110, 111. Lines of length 0 get no code.
		for (int length = 1; length <= maxLength; length++) {
			code <<= 1;
			for (int i = 0; i < count; i++) {
				if (table[i][1] == length) {
					table[i][3] = code++;
				}
			}
		}
		return table;
	}

	/** false after decode read the out-of-band value */
	public boolean isLastValueValid() {
		return lastValueValid;
	}

	/** reads one value coded with the table; 0 and not valid for the out-of-band value */
	public int decode(int[][] table) throws EOFException {
		int code = 0;
		for (int length = 1; length <= 32; length++) {
			// The code grows one bit at a time; a code longer than 32 bits fails.
			code = (code << 1) | input.readBit();
			for (int[] line : table) {
				// Lines after the END line are never matched.
				if (line[2] == MmrCodeTables.END) {
					break;
				}
				if (line[1] == length && line[3] == code) {
					lastValueValid = line[2] != MmrCodeTables.OOB;
					if (line[2] == MmrCodeTables.OOB) {
						return 0;
					}
					if (line[2] == MmrCodeTables.LOWER_RANGE) {
						// A lower range line gives a value below RANGELOW by a 32 bit offset.
						return line[0] - input.readBits(32);
					}
					return line[0] + input.readBits(line[2]);
				}
			}
		}
		throw new EOFException("JBIG2 Huffman code not in its table");
	}
}
