package welroren.secsignersigg;

import java.util.Date;

/**
 * Helper class to store deadlines for key length of signature and cipher methods.
 */
class KeyLengthDeadline implements Comparable<KeyLengthDeadline> {

	/**
	 * Minimum bit length of structure. All keys with bit length >= this value
	 * are considered deprecated after the deadline.
	 */
	private int bitLength;

	/**
	 * Date on which keys with at least bit length loose their evidence value.
	 */
	private Date deadline;
	
	public KeyLengthDeadline(int bitLength, Date deadline) {
		this.bitLength = bitLength;
		this.deadline = deadline;
	}

	/**
	 * Orders by deadline only and ignores bit length, so entries with the same date compare equal
	 * and a TreeSet keeps only the first one.
	 */
	@Override
	public int compareTo(KeyLengthDeadline other) {
		return deadline.compareTo(other.deadline);
	}
	
	public int getBitLength() {
		return bitLength;
	}

	public Date getDeadline() {
		return deadline;
	}
	
}
