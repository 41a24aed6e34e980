/*
 * Holds a signed integer of any size as a sign flag, a zero flag and an int array of 32-bit
 * unsigned words, most significant word first. compareTo orders values by sign, then zero, then
 * magnitude. toByteArray and toString render non-negative values as minimal big-endian bytes or
 * hex, and toString handles the sign by negating a copy first.
 */
package welroren.secsignersigg;

public  class  BigNumber {

		public static BigNumber ZERO = new BigNumber(new int[] { 0 }, false, true);
		public static BigNumber ONE = new BigNumber(new int[] { 1 }, false, false);
		private int[] magnitude;
		private boolean negative;
		private boolean zero;

	  public BigNumber(int[] magnitude, boolean negative, boolean zero) {
		this.magnitude = magnitude;
		this.negative = negative;
		this.zero = zero;
	  }

	  /**
	   * When the requested length exceeds the source word count, the words are right-aligned in a
	   * zero-filled array, so {7} with length 3 becomes {0,0,7} with the same value. Otherwise the
	   * array is cloned.
	   */
	  BigNumber(BigNumber copyFrom, int bytesLength) {
		int byteLen = copyFrom.magnitude.length;
		if (bytesLength > byteLen) {
		  this.magnitude = new int[bytesLength];
		  System.arraycopy(copyFrom.magnitude, 0, this.magnitude, bytesLength - byteLen, byteLen);
		} else {
		  this.magnitude = copyFrom.magnitude.clone();
		}
		negative = copyFrom.negative;
		zero = copyFrom.zero;
	  }

	  private final void negate() {
		// A zero keeps its sign flag, so negating never makes a zero negative.
		if (zero) {
		  return;
		}
		negative = !negative;
	  }

	  public int compareTo(BigNumber otherNumber) {
		// Signs decide first; only same-sign pairs reach the zero and magnitude checks, and for
		// two negatives the magnitude result is reversed.
		if (negative == true && otherNumber.negative == false) {
		  return -1;
		}
		if (negative == false && otherNumber.negative == true) {
		  return 1;
		}
		int result;
		if (zero) {
		  if (otherNumber.zero) {
			result = 0;
		  } else {
			result = otherNumber.negative ? 1 : (-1);
		  }
		} else {
		  if (otherNumber.zero) {
			result = negative ? (-1) : 1;
		  } else {
			result = compareMagnitude(otherNumber);
			if (negative) {
			  result = (-result);
			}
		  }
		}
		return result;
	  }

	  /**
	   * Arrays of different lengths are aligned at their last word, with missing leading words
	   * read as zero, so {0,5} and {5} compare equal.
	   */
	  private final int compareMagnitude(BigNumber otherNumber) {
		int n1 = magnitude.length;
		int n2 = otherNumber.magnitude.length;
		int n = Math.max(n1, n2);
		int dl1 = n - n1;
		int dl2 = n - n2;
		for (int i = 0; i < n; ++i) {
		  long x1 = (i >= dl1) ? (magnitude[i - dl1] & 0xffffffffL) : 0;
		  long x2 = (i >= dl2) ? (otherNumber.magnitude[i - dl2] & 0xffffffffL) : 0;
		  if (x1 < x2) {
			return -1;
		  } else if (x1 > x2) {
			return 1;
		  }
		}
		return 0;
	  }

	  @Override
	  public boolean equals(Object otherNumber) {
		if (otherNumber == null || getClass() != otherNumber.getClass())
		  return false;
		return 0 == compareTo((BigNumber)otherNumber);
	  }

	  public byte[] toByteArray() {
		if (zero) {
		  return new byte[1];
		}
		if (negative) {
		  throw new ArithmeticException("toByteArray() not implemented for negative integers.");
		} else {
		  // Leading zero words are skipped, and n1 is the byte count of the top remaining word;
		  // {0x1234, 0xAABBCCDD} gives n1 = 2 and the six bytes 12 34 AA BB CC DD.
		  int sl = significantWordCount(magnitude);
		  int startIdx = magnitude.length - sl;
		  long l = magnitude[startIdx] & 0xffffffffL;
		  int n1;
		  if (l > 0xffffffL) {
			n1 = 4;
		  } else if (l > 0xffffL) {
			n1 = 3;
		  } else if (l > 0xffL) {
			n1 = 2;
		  } else  {
			n1 = 1;
		  }
		  byte[] result = new byte[((sl-1)<<2) + n1];
		  int idx = 0;
		  if (n1 > 3) {
			result[idx++] = (byte)((l>>>24) & 0xff);
		  }
		  if (n1 > 2) {
			result[idx++] = (byte)((l>>>16) & 0xff);
		  }
		  if (n1 > 1) {
			result[idx++] = (byte)((l>>>8) & 0xff);
		  }
		  result[idx++] = (byte)(l & 0xff);
		  for (int i = startIdx+1; i < magnitude.length; ++i) {
			l = magnitude[i] & 0xffffffffL;
			result[idx++] = (byte)((l>>>24) & 0xff);
			result[idx++] = (byte)((l>>>16) & 0xff);
			result[idx++] = (byte)((l>>>8) & 0xff);
			result[idx++] = (byte)(l & 0xff);
		  }
		  return result;
		}
	  }

	  @Override
	  public String toString() {
		// Length 0 forces a clone, so negating the copy leaves this object's sign alone.
		BigNumber copy = new BigNumber(this, 0);
		if (negative) {
		  copy.negate();
		}
		byte[] ba = copy.toByteArray();
		String h = HexUtil.toHex(ba);
		if (h.charAt(0) == '0') {
		  h = h.substring(1);
		}
		return negative ? ("-" + h) : h;
	  }

	  /**
	   * For a non-empty array the count never drops below one, so {0,0,5} and {0,0} both give 1;
	   * null gives 0.
	   */
	  private static int significantWordCount(int[] magnitude1) {
		if (magnitude1 == null) {
		  return 0;
		}
		int len = magnitude1.length;
		int sl = len;
		for (int i = 0; i < len-1; ++i) {
		  if (magnitude1[i] != 0) {
			break;
		  }
		  --sl;
		}
		return sl;
	  }

  }
