/*
 * Holds one Shamir secret share as an index and share value pair; the constructor rejects null for
 * either one.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Objects;

public class ShamirShare {

	private BigInteger index;
	private BigInteger share;
	
	public ShamirShare(BigInteger index, BigInteger share) {
		Objects.requireNonNull(index, "Shamir index is null.");
		Objects.requireNonNull(share, "Shamir share is null.");
		this.index = index;
		this.share = share;
	}

	public BigInteger getIndex() {
		return index;
	}

	public BigInteger getShare() {
		return share;
	}
}
