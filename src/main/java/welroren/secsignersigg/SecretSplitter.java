package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * Holds all shares and the prime the shares were computed for.
 */
public class SecretSplitter{
	private ShamirShare shares[];
	private BigInteger prime;
	
	/**
	 * Holder.
	 * @param shares The shares computed.
	 * @param prime The prime used.
	 */
	public SecretSplitter(ShamirShare shares[], BigInteger prime){
		// The array is stored as given, so later changes by the caller show through getShares.
		this.shares = shares;
		this.prime = prime;
	}
	
	/**
	 * Provides the shares.
	 * @return The shares.
	 */
	public ShamirShare[] getShares(){
		return shares;
	}
	
	/**
	 * Provides the prime.
	 * @return The prime.
	 */
	public BigInteger getPrime(){
		return prime;
	}
}
