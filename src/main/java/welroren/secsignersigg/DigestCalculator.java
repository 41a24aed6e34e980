package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Computes a SHA-1 digest.
 */
public class DigestCalculator extends HashAlgorithm {
	/**
	 * Chaining value of five words. transform adds each block's result into it, and
	 * finishWithPadding writes it out most significant byte first as the 20-byte digest.
	 */
	private int[] state;
	private long byteCount;
	/**
	 * Holds the bytes of an incomplete 64-byte block between update calls. bufferLength stays in
	 * 0..63 because a full buffer is hashed at once.
	 */
	private byte[] buffer = new byte[64];
	private int bufferLength;
	private int[] block;
	private byte[] padBuffer;
	/**
	 * Scratch arrays are kept across blocks so transform allocates nothing. reset replaces them.
	 */
	private int[] schedule;
	@Override
	public int getBlockLength(){
		return 64;
	}

	@Override
	public HashAlgorithm copy(){
		// Returns a fresh instance in the initial state. Bytes already fed to this object are not
		// carried over.
		return new DigestCalculator();
	}
	
	/**
	 * Constructs a new instance.
	 */
	public DigestCalculator(){
		this.reset();
	}
	
	/**
	 * Resets this object to its initial state.
	 */
	@Override
	public void reset(){
		state = new int[5];
		block = new int[16];
		padBuffer = new byte[64];
		schedule = new int[80];
		initState();
	}
	
	/**
	 * Sets the starting chaining value and zeroes the counters. reset calls this only after
	 * allocating the state array it writes into.
	 */
	private final void initState(){
		bufferLength = 0;
		byteCount = 0;
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		state[4] = 0xc3d2e1f0;
	}
	
	private final void processBlock(byte[] data){
		bytesToWords(data, 0, block, 0, 16);
		transform(block);
	}
	
	/**
	 * Pads and hashes the offset bytes still pending in data. Example: 3 pending bytes give 0x80
	 * at index 3, zeros through index 55 and a bit length of 24 in block[15]. With 56 to 63
	 * pending bytes, fewer than 8 bytes are left after the 0x80, so one extra padding block is
	 * hashed first. State and byteCount are left as they are after this.
	 */
	protected byte[] finishWithPadding(byte[] data, int offset){
		if (0 != offset){
			// With nothing pending there is nothing to copy. Every position below 56 is
			// overwritten in the steps below anyway.
			System.arraycopy(data, 0, padBuffer, 0, offset);
		}
		//append the 0x80 padding byte
		padBuffer[offset++] = (byte)0x80;
		if (offset > 56){//no room left for the 64 bit length in this block
			while (offset < 64){
				padBuffer[offset++] = 0;
			}
			bytesToWords(padBuffer, 0, block, 0, 16);
			transform(block);
			offset = 0;
		}
		//zero-pad up to the length field
		while (offset < 56){
			padBuffer[offset++] = 0;
		}
		bytesToWords(padBuffer, 0, block, 0, 14);//words 14 and 15 take the bit length set directly below
		long bitLength = totalBitLength();
		// The 64-bit length goes in as two words, high word first.
		block[14] = (int)(bitLength>>>32);
		block[15] = (int)bitLength;
		transform(block);
		//write the hashed value out as 20 octets
		byte[] md = new byte[20];
		int i, j = 0;
		for (i = 0; i < 5; i++){
			int s = state[i];
			md[j++] = (byte)(s>>>24);
			md[j++] = (byte)(s>>>16);
			md[j++] = (byte)(s>>>8);
			md[j++] = (byte)s;
		}
		return md;
	}

	/**
	 * Each round helper adds in its stage's constant. This form of choice takes c's bit where b
	 * has a one and d's bit elsewhere, with one operation fewer than (b & c) | (~b & d).
	 */
	private static int ifRound(int b, int c, int d) {
		return (d ^ (b & (c ^ d))) + 0x5a827999;
	}
	private static int parityRound(int b, int c, int d) {
		return (b ^ c ^ d) + 0x6ed9eba1;
	}
	private static int majorityRound(int b, int c, int d) {
		// Majority: a result bit is set when at least two of b, c and d have it set.
		return ((b & c) | (d & (b | c))) + 0x8f1bbcdc;
	}
	/**
	 * Subtracting 0x359d3e2a equals adding 0xca62c1d6, since the two sum to 2^32 and int addition
	 * wraps.
	 */
	private static int parityRoundLast(int b, int c, int d) {
		return (b ^ c ^ d) - 0x359d3e2a;
	}
	

	/**
	 * Transforms one 512 bit block of data into a 160 bit (five 32 bit words) chaining variable.
	 * @param crypt512 The block of data.
	 */
	private final void transform(int[] crypt512){
		// Working copy of the chaining value. The block result is added back only at the end.
		int w0 = state[0];
		int w1 = state[1];
		int w2 = state[2];
		int w3 = state[3];
		int w4 = state[4];
		//load 16 32-bit words into crypt and expand them to 80 32-bit words
		int w[] = schedule;
		//load the first 16 words
		System.arraycopy(crypt512, 0, w, 0, 16);			
		//expand to 80 32-bit words
		for (int i = 16; i < 80; i++){
			// Message expansion: each new word is the one-bit left rotation of the xor of the
			// words 16, 14, 8 and 3 places back.
			int a = w[i-16] ^ w[i-14] ^ w[i-8] ^ w[i-3];
			// Java masks int shift distances to five bits, so >>> -1 shifts by 31 and the pair is
			// a left rotation by one. Likewise -5 gives 27 and -30 gives 2 below.
			w[i] = a << 1 | a >>> -1;
		}
		// Each step adds rotl5(a) + f(b, c, d) + constant + w[i] into e, then rotates b left by
		// 30. Instead of moving five values along, the variables change roles, and the one just
		// written becomes a for the next step. The pattern repeats every five steps. After 80
		// steps w0 to w4 are back in their starting roles, which lets the sums at the end line up
		// with state[0] to state[4].
		int w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + ifRound(w1, w2, w3) + w[0];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + ifRound(w0, w1, w2) + w[1];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + ifRound(w4, w0, w1) + w[2];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + ifRound(w3, w4, w0) + w[3];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + ifRound(w2, w3, w4) + w[4];
		w2 = w2 << 30 | w2 >>> -30;
		
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + ifRound(w1, w2, w3) + w[5];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + ifRound(w0, w1, w2) + w[6];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + ifRound(w4, w0, w1) + w[7];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + ifRound(w3, w4, w0) + w[8];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + ifRound(w2, w3, w4) + w[9];
		w2 = w2 << 30 | w2 >>> -30;
		
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + ifRound(w1, w2, w3) + w[10];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + ifRound(w0, w1, w2) + w[11];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + ifRound(w4, w0, w1) + w[12];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + ifRound(w3, w4, w0) + w[13];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + ifRound(w2, w3, w4) + w[14];
		w2 = w2 << 30 | w2 >>> -30;
		
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + ifRound(w1, w2, w3) + w[15];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + ifRound(w0, w1, w2) + w[16];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + ifRound(w4, w0, w1) + w[17];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + ifRound(w3, w4, w0) + w[18];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + ifRound(w2, w3, w4) + w[19];
		w2 = w2 << 30 | w2 >>> -30;
		


		// Steps 20 to 39 use parity.
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + parityRound(w1, w2, w3) + w[20];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + parityRound(w0, w1, w2) + w[21];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + parityRound(w4, w0, w1) + w[22];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + parityRound(w3, w4, w0) + w[23];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + parityRound(w2, w3, w4) + w[24];
		w2 = w2 << 30 | w2 >>> -30;
		
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + parityRound(w1, w2, w3) + w[25];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + parityRound(w0, w1, w2) + w[26];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + parityRound(w4, w0, w1) + w[27];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + parityRound(w3, w4, w0) + w[28];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + parityRound(w2, w3, w4) + w[29];
		w2 = w2 << 30 | w2 >>> -30;
		
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + parityRound(w1, w2, w3) + w[30];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + parityRound(w0, w1, w2) + w[31];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + parityRound(w4, w0, w1) + w[32];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + parityRound(w3, w4, w0) + w[33];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + parityRound(w2, w3, w4) + w[34];
		w2 = w2 << 30 | w2 >>> -30;
		
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + parityRound(w1, w2, w3) + w[35];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + parityRound(w0, w1, w2) + w[36];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + parityRound(w4, w0, w1) + w[37];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + parityRound(w3, w4, w0) + w[38];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + parityRound(w2, w3, w4) + w[39];
		w2 = w2 << 30 | w2 >>> -30;


		
		// Steps 40 to 59 use majority.
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + majorityRound(w1, w2, w3) + w[40];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + majorityRound(w0, w1, w2) + w[41];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + majorityRound(w4, w0, w1) + w[42];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + majorityRound(w3, w4, w0) + w[43];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + majorityRound(w2, w3, w4) + w[44];
		w2 = w2 << 30 | w2 >>> -30;
		
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + majorityRound(w1, w2, w3) + w[45];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + majorityRound(w0, w1, w2) + w[46];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + majorityRound(w4, w0, w1) + w[47];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + majorityRound(w3, w4, w0) + w[48];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + majorityRound(w2, w3, w4) + w[49];
		w2 = w2 << 30 | w2 >>> -30;
		
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + majorityRound(w1, w2, w3) + w[50];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + majorityRound(w0, w1, w2) + w[51];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + majorityRound(w4, w0, w1) + w[52];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + majorityRound(w3, w4, w0) + w[53];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + majorityRound(w2, w3, w4) + w[54];
		w2 = w2 << 30 | w2 >>> -30;
		
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + majorityRound(w1, w2, w3) + w[55];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + majorityRound(w0, w1, w2) + w[56];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + majorityRound(w4, w0, w1) + w[57];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + majorityRound(w3, w4, w0) + w[58];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + majorityRound(w2, w3, w4) + w[59];
		w2 = w2 << 30 | w2 >>> -30;
		


		// Steps 60 to 79 use parity with the last stage's constant.
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + parityRoundLast(w1, w2, w3) + w[60];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + parityRoundLast(w0, w1, w2) + w[61];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + parityRoundLast(w4, w0, w1) + w[62];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + parityRoundLast(w3, w4, w0) + w[63];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + parityRoundLast(w2, w3, w4) + w[64];
		w2 = w2 << 30 | w2 >>> -30;
		
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + parityRoundLast(w1, w2, w3) + w[65];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + parityRoundLast(w0, w1, w2) + w[66];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + parityRoundLast(w4, w0, w1) + w[67];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + parityRoundLast(w3, w4, w0) + w[68];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + parityRoundLast(w2, w3, w4) + w[69];
		w2 = w2 << 30 | w2 >>> -30;
		
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + parityRoundLast(w1, w2, w3) + w[70];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + parityRoundLast(w0, w1, w2) + w[71];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + parityRoundLast(w4, w0, w1) + w[72];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + parityRoundLast(w3, w4, w0) + w[73];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + parityRoundLast(w2, w3, w4) + w[74];
		w2 = w2 << 30 | w2 >>> -30;
		
		w5 = w0 << 5 | w0 >>> -5;
		w4 += w5 + parityRoundLast(w1, w2, w3) + w[75];
		w1 = w1 << 30 | w1 >>> -30;
		
		w5 = w4 << 5 | w4 >>> -5;
		w3 += w5 + parityRoundLast(w0, w1, w2) + w[76];
		w0 = w0 << 30 | w0 >>> -30;
		
		w5 = w3 << 5 | w3 >>> -5;
		w2 += w5 + parityRoundLast(w4, w0, w1) + w[77];
		w4 = w4 << 30 | w4 >>> -30;
		
		w5 = w2 << 5 | w2 >>> -5;
		w1 += w5 + parityRoundLast(w3, w4, w0) + w[78];
		w3 = w3 << 30 | w3 >>> -30;
		
		w5 = w1 << 5 | w1 >>> -5;
		w0 += w5 + parityRoundLast(w2, w3, w4) + w[79];
		w2 = w2 << 30 | w2 >>> -30;
		

		// The new chaining value is the old one plus the step output, word by word, modulo 2^32.
		state[0] += w0;
		state[1] += w1;
		state[2] += w2;
		state[3] += w3;
		state[4] += w4;
	}
	
	/**
	 * Puts a big-endian native int representation of some portion of a byte array.
	 * @param src The source byte array.
	 * @param srcOffset The starting offset in the source byte array (most significant byte).
	 * @param dst The (preallocated) destination integer array to fill.
	 * @param dstOffset The offset into the destination integer array.
	 * @param length The number of words to convert.
	 */
	private static void bytesToWords(byte src[], int srcOffset, int dst[], int dstOffset, int length){
		int i, j = srcOffset, k = dstOffset;
		for (i = 0; i < length; i++){
			// The first byte needs no mask, because shifting it left by 24 pushes its
			// sign-extension bits out of the int. src must hold 4*length bytes from srcOffset.
			dst[k++] = (src[j++])<<24 | (src[j++] & 0xFF)<<16 | (src[j++] & 0xFF)<<8 | src[j++] & 0xFF;
		}
	}
	
	/**
	 * Determines the total length in bits of data that have been updated into this hash since the last initialization.
	 * @return The number of bits.
	 */
	protected long totalBitLength(){
		return byteCount*8;
	}
	
	/**
	 * Updates this hash with the given byte array.
	 * @param data The data to add to the previous contents.
	 */
	@Override
	public void update(byte[] data){
		update(data, 0, data.length);
	}
	
	/**
	 * Updates this hash with the given byte array.
	 * @param data The data to add to the previous contents.
	 * @param offset The starting offset from which to read data.
	 * @param length The length of the desired portion of the source array.
	 */
	@Override
	public void update(byte[] data, int offset, int length){
		// Counted up front, so totalBitLength also covers bytes still waiting in buffer.
		byteCount += length;
		int needed, j, k;
		// Each pass completes the buffer and hashes it. Example: with 60 bytes pending and length
		// 10, 4 bytes are taken, the block is hashed, and 6 bytes from offset+4 stay pending. When
		// length exactly equals needed, the buffer ends empty.
		while (length >= (needed = buffer.length-bufferLength)){
			for (j = 0, k = offset; j < needed; j++){
				buffer[bufferLength + j] = data[k++];
			}
			processBlock(buffer);
			length -= needed;
			offset += needed;
			bufferLength = 0;
		}
		if (length > 0){//more is added in the next call
			for (j = 0, k = offset; j < length; j++){
				buffer[bufferLength + j] = data[k++];
			}
			bufferLength += length;
		}
	}
	
	/**
	 * Finishes the operation such as adding padding and returns the computed hash.
	 * @return The hash.
	 */
	@Override
	public byte[] doFinal(){
		// finishWithPadding copies the pending tail into padBuffer, so buffer itself is not
		// written.
		return finishWithPadding(buffer, bufferLength);
	}
		
	@Override
	public ObjectIdentifier getOid(){
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_14_3_2_26);
	}
	
	@Override
	public ObjectIdentifier getSignatureOid(){
		return ObjectIdentifier.fromDer(ObjectIdentifier.SHA1_WITH_RSA);
	}
	
	@Override
	public ObjectIdentifier getDigestOid(){
		// Same identifier as getOid.
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_14_3_2_26);
	}
	
	@Override
	public String getDigestName(){
		return "SHA-1";
	}
	
	@Override
	public int getDigestLength(){
		return 20;
	}
	
	@Override
	public String getXmlUri(){
		return "http://www.w3.org/2000/09/xmldsig#sha1";
	}
	
	@Override
	public String getJavaName(){
		return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	}

	@Override
	public String getProviderName(){
		return "http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1";
	}

	@Override
	public String getParameters(){
		return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1";
	}

	/**
	 * Sets the date as of which SHA-1 is considered problematic.
	 * @param cutoffDate The date.
	 */
	public static void setCutoffDate(Date cutoffDate){
		// The field is static, so the setting applies to every instance, including subclasses such
		// as Sha1Alternate.
		welroren.secsignersigg.DigestCalculator.cutoffDate = cutoffDate;
		Logger.logTrace("SHA-1 will loose its evidence value for German qualified signatures at " + welroren.secsignersigg.DigestCalculator.cutoffDate + ".");
	}

	private static Date cutoffDate;
	
	/**
	 * Determines after which date this implementation is considered weak.
	 * @return The configured date, or July 1, 2008 if none is set.
	 */
	@Override
	public Date getCreationDate(){
		if (null != cutoffDate){
			return cutoffDate;
		}
		// GregorianCalendar months are zero-based, so 6 is the seventh month. The time is midnight
		// in the default time zone, and each call builds a new Date.
		return new GregorianCalendar(2008, 6, 1).getTime();
	}
}
