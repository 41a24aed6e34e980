/*
 * Computes the RIPEMD-160 hash. update copies input into a 64-byte buffer and compresses each full
 * block into the five-word state. doFinal appends the padding and the message bit length, writes
 * the state out little-endian as 20 bytes, and resets. The buffer fill level is never stored; it
 * is always derived as byteCount modulo 64. The class also reports identifiers and names for the
 * algorithm, and a policy date that a static setter can override.
 */
package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * RIPEMD-160
 *
 */
public class Ripemd160Digest extends HashAlgorithm {

    /**
     * Five 32-bit chaining words, loaded by reset and changed only at the end of processBlock.
     */
    private int[] state = new int [5];
    /**
     * Total bytes fed in since the last reset; modulo 64 it gives the buffer fill level, and
     * doFinal encodes it times eight as the message length in bits.
     */
    private long byteCount;
    /**
     * Holds the partial block that has not yet been compressed.
     */
    private byte[] buffer = new byte [64];
    /**
     * Scratch space for the 16 little-endian words of the block being compressed; processBlock
     * refills it before reading it, so it carries nothing between blocks.
     */
    private int[] words = new int [16];

	/**
	 * left order of the words to the word array
	 */
	private static final int[] LEFT_WORD_ORDER = {
		 0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14, 15,
		 7,  4, 13,  1, 10,  6, 15,  3, 12,  0,  9,  5,  2, 14, 11,  8,
		 3, 10, 14,  4,  9, 15,  8,  1,  2,  7,  0,  6, 13, 11,  5, 12,
		 1,  9, 11, 10,  0,  8, 12,  4, 13,  3,  7, 15, 14,  5,  6,  2,
		 4,  0,  5,  9,  7, 12,  2, 10, 14,  1,  3,  8, 11,  6, 15, 13 };

	/**
	 * right order of the words to the word array
	 */
	private static final int[] RIGHT_WORD_ORDER = {
		 5, 14,  7,  0,  9,  2, 11,  4, 13,  6, 15,  8,  1, 10,  3, 12,
		 6, 11,  3,  7,  0, 13,  5, 10, 14, 15,  8, 12,  4,  9,  1,  2,
        15,  5,  1,  3,  7, 14,  6,  9, 11,  8, 12,  2, 10,  0,  4, 13,
		 8,  6,  4,  1,  3, 11, 15,  0,  5, 12,  2, 13,  9,  7, 10, 14,
		12, 15, 10,  4,  1,  5,  8,  7,  6,  2, 13, 14,  0,  3,  9, 11 };

	/**
	 *  the numbers of bits to rotate the left word
	 */
	private static final int[] LEFT_SHIFTS = {
		11, 14, 15, 12,  5,  8,  7,  9, 11, 13, 14, 15,  6,  7,  9,  8,
		 7,  6,  8, 13, 11,  9,  7, 15,  7, 12, 15,  9, 11,  7, 13, 12,
		11, 13,  6,  7, 14,  9, 13, 15, 14,  8, 13,  6,  5, 12,  7,  5,
		11, 12, 14, 15, 14, 15,  9,  8,  9, 14,  5,  6,  8,  6,  5, 12,
		 9, 15,  5, 11,  6,  8, 13, 12,  5, 12, 13, 14, 11,  8,  5,  6 };
	
	/**
	 *  the numbers of bits to rotate the right word
	 */
	private static final int[] RIGHT_SHIFTS = {
		 8,  9,  9, 11, 13, 15, 15,  5,  7,  7,  8, 11, 14, 14, 12,  6,
		 9, 13, 15,  7, 12,  8,  9, 11,  7,  7, 12,  7,  6, 15, 13, 11,
		 9,  7, 15, 11,  8,  6,  6, 14, 12, 13,  5, 14, 13, 13,  7,  5,
		15,  5,  8, 11, 14, 14,  6, 14,  6,  9, 12,  9, 12,  5, 15,  8,
		 8,  5, 12,  9, 12,  5, 14,  6,  8, 13,  6,  5, 15, 13, 11, 11 };

	/**
	 *  empty constructor for RIPEMD-160
	 */
	public Ripemd160Digest() {
		this.reset();
	}

	/**
	 * duplication of a RIPEMD-160 object
	 * 
	 * @param source
	 *            object to duplicate
	 */
	private Ripemd160Digest(Ripemd160Digest source) {
		// this() allocates fresh arrays and resets. state and buffer are then replaced by clones,
		// so the copy and the source evolve independently; words needs no copying because
		// processBlock overwrites it.
		this();
		this.state = source.state.clone();
		this.buffer = source.buffer.clone();
		this.byteCount = source.byteCount;
	}

	/**
	 *  creates a new RIPEMD-160 instance
	 **/
	@Override
	public HashAlgorithm copy() {
		// Unlike clone, this returns a fresh, reset instance without any of this object's
		// progress.
		return new Ripemd160Digest();
	}

	@Override
	public Object clone() {
		return new Ripemd160Digest(this);
	}

	@Override
	public void reset() {
		this.state[0] = 0x67452301; // 01 23 45 67
		this.state[1] = 0xefcdab89; // 89 ab cd ef
		this.state[2] = 0x98badcfe; // fe dc ba 98
		this.state[3] = 0x10325476; // 76 54 32 10
		this.state[4] = 0xc3d2e1f0; // f0 e1 d2 c3
		this.byteCount = 0L;
		for (int i = 0; i < 64; i++) {
			this.buffer[i] = 0;
		}
	}

	@Override
	public void update(byte[] in) {
		update(in, 0, in.length);
	}

	@Override
	public void update(byte[] in, int inOff, int len) {
		// The long cast keeps inOff + len from wrapping past Integer.MAX_VALUE, so a huge length
		// cannot slip through the bounds check.
		if (inOff < 0 || len < 0 || inOff + (long)len > in.length)
			throw new ArrayIndexOutOfBoundsException();
		// The fill level must be read before byteCount is increased below.
		int bufferPos = (int) (this.byteCount % 64L);
		this.byteCount += len;
		int gap = 64 - bufferPos;
		int pos = 0;
		// Example: with 60 bytes buffered and len 100, gap is 4. Those 4 bytes complete the
		// buffer, in[4..67] is compressed directly from the input, pos becomes 68, and the last 32
		// bytes go to the start of the buffer.
		if (len >= gap) {
			System.arraycopy(in, inOff, this.buffer, bufferPos, gap);
			processBlock(this.buffer, 0);

			pos = gap;
			// Continues only while at least 64 unread bytes remain from pos; a shorter tail is
			// left for the buffer.
			while (pos + 64 - 1 < len) {
				processBlock(in, inOff + pos);
				pos += 64;
			}
			bufferPos = 0;
		}
		// If len < gap, nothing was compressed and the bytes are simply appended at the current
		// fill level.
		if (pos < len) {
			System.arraycopy(in, inOff + pos, this.buffer, bufferPos, len - pos);
		}
	}

	@Override
	public byte[] doFinal() {
		int bufferPos = (int) (this.byteCount % 64L);
		// 0x80 plus zeros, sized so that the 8 length bytes end on a block boundary. Example: fill
		// level 55 gives padLen 1 (just 0x80), while 56 gives padLen 64, which forces an extra
		// block.
		int padLen = bufferPos < 56 ? 56 - bufferPos : 120 - bufferPos;
		byte[] padding = new byte[padLen + 8];
		padding[0] = -128;
		for (int i = 0; i < 8; i++) {
			// The bit length is written low byte first, and is computed before update below adds
			// the padding to byteCount.
			padding[padLen + i] = (byte) (int) (this.byteCount * 8L >>> 8 * i);
		}
		update(padding, 0, padding.length);
		byte[] output = new byte[20];
		// Each state word is emitted little-endian, state[0] first.
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 4; j++) {
				output[(i << 2) + j] = (byte) (this.state[i] >>> 8 * j & 0xff);
			}
		}
		reset();
		return output;
	}

	/**
	 * This method compute one block of RIPEMD-160
	 * 
	 * @param block
	 *            actual block
	 * @param offset
	 *            where this block begins
	 */
	private final void processBlock(byte[] block, int offset) {
		// Reads 16 little-endian words; offset advances 64 bytes in total.
		for (int i = 0; i < 16; i++) {
			this.words[i] = (block[offset++] & 0xff) | (block[offset++] & 0xff) << 8 | (block[offset++] & 0xff) << 16
					| (block[offset++] & 0xff) << 24;
		}
		// The left and right lines both start from the same chaining values.
		int al = this.state[0];
		int ar = al;
		int bl = this.state[1];
		int br = bl;
		int cl = this.state[2];
		int cr = cl;
		int dl = this.state[3];
		int dr = dl;
		int el = this.state[4];
		int er = el;
		int t;
		// Each of the five loops is one 16-step round on both lines, differing in boolean
		// function, word order, rotation and added constant. The left line here indexes words[i]
		// directly, since the first 16 entries of LEFT_WORD_ORDER are 0 to 15, and adds no
		// constant.
		for (int i = 0; i < 16; i++) {
			int w = LEFT_SHIFTS[i];
			t = al + (bl ^ cl ^ dl) + this.words[i];
			al = el;
			el = dl;
			dl = cl << 10 | cl >>> 22;
			cl = bl;
			bl = (t << w | t >>> 32 - w) + al;
			w = RIGHT_SHIFTS[i];
			t = ar + (br ^ (cr | ~ dr)) + this.words[RIGHT_WORD_ORDER[i]] + 1352829926;
			ar = er;
			er = dr;
			dr = cr << 10 | cr >>> 22;
			cr = br;
			br = (t << w | t >>> 32 - w) + ar;
		}
		for (int i = 16; i < 32; i++) {
			int w = LEFT_SHIFTS[i];
			t = al + (bl & cl | ~ bl & dl) + this.words[LEFT_WORD_ORDER[i]] + 1518500249;
			al = el;
			el = dl;
			dl = cl << 10 | cl >>> 22;
			cl = bl;
			bl = (t << w | t >>> 32 - w) + al;
			w = RIGHT_SHIFTS[i];
			t = ar + (br & dr | cr & ~ dr) + this.words[RIGHT_WORD_ORDER[i]] + 1548603684;
			ar = er;
			er = dr;
			dr = cr << 10 | cr >>> 22;
			cr = br;
			br = (t << w | t >>> 32 - w) + ar;
		}
		for (int i = 32; i < 48; i++) {
			int w = LEFT_SHIFTS[i];
			t = al + ((bl | ~ cl) ^ dl) + this.words[LEFT_WORD_ORDER[i]] + 1859775393;
			al = el;
			el = dl;
			dl = cl << 10 | cl >>> 22;
			cl = bl;
			bl = (t << w | t >>> 32 - w) + al;
			w = RIGHT_SHIFTS[i];
			t = ar + ((br | ~ cr) ^ dr) + this.words[RIGHT_WORD_ORDER[i]] + 1836072691;
			ar = er;
			er = dr;
			dr = cr << 10 | cr >>> 22;
			cr = br;
			br = (t << w | t >>> 32 - w) + ar;
		}
		for (int i = 48; i < 64; i++) {
			int w = LEFT_SHIFTS[i];
			t = al + (bl & dl | cl & ~ dl) + this.words[LEFT_WORD_ORDER[i]] + -1894007588;
			al = el;
			el = dl;
			dl = cl << 10 | cl >>> 22;
			cl = bl;
			bl = (t << w | t >>> 32 - w) + al;
			w = RIGHT_SHIFTS[i];
			t = ar + (br & cr | ~ br & dr) + this.words[RIGHT_WORD_ORDER[i]] + 2053994217;
			ar = er;
			er = dr;
			dr = cr << 10 | cr >>> 22;
			cr = br;
			br = (t << w | t >>> 32 - w) + ar;
		}
		// In the last round the right line uses plain XOR with no constant, mirroring the left
		// line of the first round.
		for (int i = 64; i < 80; i++) {
			int w = LEFT_SHIFTS[i];
			t = al + (bl ^ (cl | ~ dl)) + this.words[LEFT_WORD_ORDER[i]] + -1454113458;
			al = el;
			el = dl;
			dl = cl << 10 | cl >>> 22;
			cl = bl;
			bl = (t << w | t >>> 32 - w) + al;
			w = RIGHT_SHIFTS[i];
			t = ar + (br ^ cr ^ dr) + this.words[RIGHT_WORD_ORDER[i]];
			ar = er;
			er = dr;
			dr = cr << 10 | cr >>> 22;
			cr = br;
			br = (t << w | t >>> 32 - w) + ar;
		}
		// Each new word sums one old state word with one value from each line, taken at rotated
		// positions. t holds the new state[0] because it needs the old state[1], which is
		// overwritten on the next line.
		t = this.state[1] + cl + dr;
		this.state[1] = this.state[2] + dl + er;
		this.state[2] = this.state[3] + el + ar;
		this.state[3] = this.state[4] + al + br;
		this.state[4] = this.state[0] + bl + cr;
		this.state[0] = t;
	}

	@Override
	public ObjectIdentifier getOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_36_3_2_1);
	}

	@Override
	public ObjectIdentifier getSignatureOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_36_3_3_1_2);
	}

	/**
	 * Always throws; callers must not request this identifier for RIPEMD-160.
	 */
	@Override
	public ObjectIdentifier getDigestOid() {
		throw new IllegalStateException("RIPEMD-160 cannot be combined with EC/DSA in X9.62 format");
	}

	@Override
	public String getDigestName() {
		return "RIPEMD-160";
	}

	@Override
	public int getDigestLength() {
		return 20;
	}

	@Override
	public int getBlockLength() {
		return 64;
	}

	@Override
	public String getXmlUri() {
		return "http://www.w3.org/2001/04/xmlenc#ripemd160";
	}

	@Override
	public String getJavaName() {
		return "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160";
	}

	@Override
	public String getProviderName() {
		return "http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1";
	}

	@Override
	public String getParameters() {
		return "http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160";
	}

	/**
	 * Shared by all instances; when it is null, getCreationDate falls back to its built-in date.
	 */
	private static Date policyDate;

	/**
	 * Signals the date on which RIPEMD-160 looses its evidence value for qualified
	 * signatures in Germany.
	 * 
	 * @param date date on which RIPEMD-160 looses its evidence value
	 */
	public static void setPolicyDate(Date date) {
		Ripemd160Digest.policyDate = date;
		Logger.logTrace("RIPEMD-160 will loose its evidence value for German qualified signatures at " + policyDate + ".");
	}

	/**
	 * Date on which the digest algorithm looses its evidence value for qualified
	 * signatures in Germany.
	 */
	@Override
	public Date getCreationDate() {
		// Returns the date set by setPolicyDate if there is one, otherwise a fixed built-in date.
		Date res;
		if (null != policyDate) {
			res = policyDate;
		}
		else {
			res = new GregorianCalendar(2011, 0, 1).getTime();
		}
		return res;
	}
}
