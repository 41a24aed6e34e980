package welroren.secsignersigg;

/**
 * The MQ arithmetic decoder of JBIG2 (T.88 Annex E) with the context statistics of the generic,
 * refinement and integer decoding procedures of one segment. It reads the segment data from the
 * current position of its stream on start.
 */
public class HuffmanDecoder {

	/** Qe, NMPS, NLPS and SWITCH of the 47 probability states */
	private static final int[][] QE = {
		{0x5601, 1, 1, 1}, {0x3401, 2, 6, 0}, {0x1801, 3, 9, 0}, {0x0AC1, 4, 12, 0},
		{0x0521, 5, 29, 0}, {0x0221, 38, 33, 0}, {0x5601, 7, 6, 1}, {0x5401, 8, 14, 0},
		{0x4801, 9, 14, 0}, {0x3801, 10, 14, 0}, {0x3001, 11, 17, 0}, {0x2401, 12, 18, 0},
		{0x1C01, 13, 20, 0}, {0x1601, 29, 21, 0}, {0x5601, 15, 14, 1}, {0x5401, 16, 14, 0},
		{0x5101, 17, 15, 0}, {0x4801, 18, 16, 0}, {0x3801, 19, 17, 0}, {0x3401, 20, 18, 0},
		{0x3001, 21, 19, 0}, {0x2801, 22, 19, 0}, {0x2401, 23, 20, 0}, {0x2201, 24, 21, 0},
		{0x1C01, 25, 22, 0}, {0x1801, 26, 23, 0}, {0x1601, 27, 24, 0}, {0x1401, 28, 25, 0},
		{0x1201, 29, 26, 0}, {0x1101, 30, 27, 0}, {0x0AC1, 31, 28, 0}, {0x09C1, 32, 29, 0},
		{0x08A1, 33, 30, 0}, {0x0521, 34, 31, 0}, {0x0441, 35, 32, 0}, {0x02A1, 36, 33, 0},
		{0x0221, 37, 34, 0}, {0x0141, 38, 35, 0}, {0x0111, 39, 36, 0}, {0x0085, 40, 37, 0},
		{0x0049, 41, 38, 0}, {0x0025, 42, 39, 0}, {0x0015, 43, 40, 0}, {0x0009, 44, 41, 0},
		{0x0005, 45, 42, 0}, {0x0001, 45, 43, 0}, {0x5601, 46, 46, 0}
	};

	/** The statistics of a set of contexts: each holds its state index and MPS. */
	public static final class HuffmanTable {
		/**
		 * Each entry is (state index << 1) | MPS; a new table starts every context in state 0 with
		 * MPS 0.
		 */
		final int[] cx;

		HuffmanTable(int size) {
			cx = new int[size];
		}

		/** a copy, as a symbol dictionary retains its contexts for the next one */
		public HuffmanTable copy() {
			HuffmanTable copy = new HuffmanTable(cx.length);
			System.arraycopy(cx, 0, copy.cx, 0, cx.length);
			return copy;
		}
	}

	/**
	 * 16 context bits for generic regions and 13 for refinement regions give these table sizes.
	 */
	HuffmanTable genericRegionStats = new HuffmanTable(1 << 16);
	HuffmanTable refinementRegionStats = new HuffmanTable(1 << 13);
	public HuffmanTable deltaHeightStats;
	public HuffmanTable deltaWidthStats;
	public HuffmanTable exportRunStats;
	public HuffmanTable aggregateInstanceStats;
	HuffmanTable deltaTStats;
	HuffmanTable currentTStats;
	HuffmanTable firstSStats;
	HuffmanTable deltaSStats;
	HuffmanTable refinementStats;
	HuffmanTable refDwStats;
	HuffmanTable refDhStats;
	public HuffmanTable refDxStats;
	public HuffmanTable refDyStats;
	public HuffmanTable symbolIdStats;

	private final ByteArrayBitInputStream input;
	private byte[] data;
	private int end;
	private int bp;
	private int chigh;
	private int clow;
	private int ct;
	private int a;
	private int prev;
	private boolean lastValueValid;

	public HuffmanDecoder(ByteArrayBitInputStream input) {
		this.input = input;
	}

	/** new generic region contexts, or a copy of those retained by a symbol dictionary */
	public void resetGenericStats(int template, HuffmanTable previous) {
		// A copy, so decoding this region does not change the statistics the symbol dictionary
		// retains.
		genericRegionStats = null == previous ? new HuffmanTable(1 << 16) : previous.copy();
	}

	/** new refinement region contexts, or a copy of those retained by a symbol dictionary */
	public void resetRefinementStats(int template, HuffmanTable previous) {
		refinementRegionStats = null == previous ? new HuffmanTable(1 << 13) : previous.copy();
	}

	/** new integer contexts, and symbol ID contexts for codes of the given length */
	public void resetIntStats(int symbolCodeLength) {
		deltaHeightStats = new HuffmanTable(512);
		deltaWidthStats = new HuffmanTable(512);
		exportRunStats = new HuffmanTable(512);
		aggregateInstanceStats = new HuffmanTable(512);
		deltaTStats = new HuffmanTable(512);
		currentTStats = new HuffmanTable(512);
		firstSStats = new HuffmanTable(512);
		deltaSStats = new HuffmanTable(512);
		refinementStats = new HuffmanTable(512);
		refDwStats = new HuffmanTable(512);
		refDhStats = new HuffmanTable(512);
		refDxStats = new HuffmanTable(512);
		refDyStats = new HuffmanTable(512);
		// decodeSymbolId builds p up to 2^(len+1) - 1. With a code length of 3 that is 15, so 16
		// entries.
		symbolIdStats = new HuffmanTable(1 << (symbolCodeLength + 1));
	}

	/** starts decoding at the current position of the stream (INITDEC) */
	public void start() {
		data = input.getBuffer();
		end = data.length;
		// Decoding starts at the stream's absolute position within the whole buffer, not at its
		// start.
		bp = (int) input.getAbsolutePosition();
		// The C register is split into chigh (upper 16 bits) and clow (lower 16 bits); together
		// they are shifted 7 bits, as INITDEC requires.
		chigh = at(bp);
		clow = 0;
		byteIn();
		chigh = ((chigh << 7) & 0xFFFF) | ((clow >> 9) & 0x7F);
		clow = (clow << 7) & 0xFFFF;
		ct -= 7;
		// The interval register starts at 0x8000.
		a = 0x8000;
	}

	private int at(int pos) {
		// Reads past the end yield 0xFF, so byteIn treats the end of data like a marker and feeds
		// 1-bits.
		return pos < end ? data[pos] & 0xFF : 0xFF;
	}

	private void byteIn() {
		// 0xFF followed by a byte above 0x8F is a marker: bp stays put and 0xFF00 is fed in. After
		// any other 0xFF the next byte carries only 7 bits (bit stuffing), hence the shift by 9.
		if (at(bp) == 0xFF) {
			if (at(bp + 1) > 0x8F) {
				clow += 0xFF00;
				ct = 8;
			} else {
				bp++;
				clow += at(bp) << 9;
				ct = 7;
			}
		} else {
			bp++;
			clow += at(bp) << 8;
			ct = 8;
		}
		// Carry from the low half into the high half.
		if (clow > 0xFFFF) {
			chigh += clow >> 16;
			clow &= 0xFFFF;
		}
	}

	/** false after decodeInt returned the out-of-band value */
	public boolean isLastValueValid() {
		return lastValueValid;
	}

	/** the integer arithmetic decoding procedure (T.88 A.2); 0 and not valid for the out-of-band value */
	public int decodeInt(HuffmanTable stats) {
		// Every integer starts its context path at 1.
		prev = 1;
		int sign = bits(stats, 1);
		long value;
		// Prefix ranges: 0-3, 4-19, 20-83, 84-339, 340-4435, 4436 and up. E.g. prefix 10 then 0101
		// gives 5 + 4 = 9.
		if (bits(stats, 1) == 0) {
			value = bits(stats, 2);
		} else if (bits(stats, 1) == 0) {
			value = bits(stats, 4) + 4L;
		} else if (bits(stats, 1) == 0) {
			value = bits(stats, 6) + 20L;
		} else if (bits(stats, 1) == 0) {
			value = bits(stats, 8) + 84L;
		} else if (bits(stats, 1) == 0) {
			value = bits(stats, 12) + 340L;
		} else {
			value = (bits(stats, 32) & 0xFFFFFFFFL) + 4436L;
		}
		// Sign 1 with magnitude 0 is the out-of-band value.
		lastValueValid = sign == 0 || value > 0;
		return lastValueValid ? (int) (sign == 0 ? value : -value) : 0;
	}

	private int bits(HuffmanTable stats, int count) {
		int v = 0;
		for (int i = 0; i < count; i++) {
			int bit = decodeBit(stats, prev);
			// Once prev reaches 256, only its low 8 bits are shifted and bit 8 stays set. Prev 300
			// with bit 1 gives (601 & 511) | 256 = 345.
			prev = prev < 256 ? (prev << 1) | bit : (((prev << 1) | bit) & 511) | 256;
			v = (v << 1) | bit;
		}
		return v;
	}

	/** the symbol ID decoding procedure (T.88 A.3) */
	public long decodeSymbolId(int codeLength, HuffmanTable stats) {
		int p = 1;
		for (int i = 0; i < codeLength; i++) {
			p = (p << 1) | decodeBit(stats, p);
		}
		// The leading 1 of p marks the length. With length 3, bits 101 give p = 13, and 13 - 8 =
		// 5.
		return p - (1L << codeLength);
	}

	/** decodes one bit in the context cx */
	int decodeBit(HuffmanTable stats, int cx) {
		int[] contexts = stats.cx;
		// Bits above bit 0 are the state index; bit 0 is the MPS.
		int index = contexts[cx] >> 1;
		int mps = contexts[cx] & 1;
		int[] state = QE[index];
		int qe = state[0];
		int d;
		int na = a - qe;
		if (chigh < qe) {
			// Conditional exchange: when the remaining interval is smaller than qe, the
			// subintervals swap meanings.
			if (na < qe) {
				na = qe;
				d = mps;
				index = state[1];
			} else {
				na = qe;
				d = 1 ^ mps;
				// States with SWITCH set flip the MPS when an LPS is decoded.
				if (state[3] == 1) {
					mps = d;
				}
				index = state[2];
			}
		} else {
			chigh -= qe;
			// No renormalisation is needed while the interval stays at least 0x8000; the context
			// state is then left unchanged.
			if ((na & 0x8000) != 0) {
				a = na;
				return mps;
			}
			if (na < qe) {
				d = 1 ^ mps;
				if (state[3] == 1) {
					mps = d;
				}
				index = state[2];
			} else {
				d = mps;
				index = state[1];
			}
		}
		// Shift until the interval is at least 0x8000 again, taking in a new byte whenever ct runs
		// out.
		do {
			if (ct == 0) {
				byteIn();
			}
			na <<= 1;
			chigh = ((chigh << 1) & 0xFFFF) | ((clow >> 15) & 1);
			clow = (clow << 1) & 0xFFFF;
			ct--;
		} while ((na & 0x8000) == 0);
		a = na;
		// The new state and MPS are stored only on the renormalising paths.
		contexts[cx] = (index << 1) | mps;
		return d;
	}
}
