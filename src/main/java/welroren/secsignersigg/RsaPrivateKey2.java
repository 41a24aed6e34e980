package welroren.secsignersigg;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Internal RSA private key functions.
 */
public final class RsaPrivateKey2 implements Serializable, Comparable<RsaPrivateKey2>, KeyFilter {

	/** The modulus. */
	private BigInteger modulus;

	/** The public exponent. */
	private BigInteger publicExponent;

	/** The private exponent. */
	private BigInteger privateExponent;

	/** The prime p. */
	private BigInteger primeP;

	/** The prime q. */
	private BigInteger primeQ;

	/** The prime exponent p. */
	private BigInteger primeExponentP;

	/** The prime exponent q. */
	private BigInteger primeExponentQ;

	/** The CRT coefficient q^(-1) mod p. */
	private BigInteger crtCoefficient;

	/**
	 * RSA private key constructor given the public
	 * and the two secret exponents and the two
	 * primes.
	 *
	 * @param e public exponent e.
	 * @param d private exponent d.
	 * @param p first prime p.
	 * @param q second prime q.
	 */
	public RsaPrivateKey2(BigInteger e, BigInteger d, BigInteger p, BigInteger q) {
		this.publicExponent = e;
		// The modulus is derived from p and q; e and d are stored as given and not checked against
		// them.
		this.modulus = p.multiply(q);
		this.privateExponent = d;
		this.primeP = p;
		this.primeQ = q;
		try {
			// q^(-1) mod p exists only when q and p are coprime; otherwise modInverse throws and
			// this becomes an IllegalArgumentException.
			this.crtCoefficient = q.modInverse(p);
		} catch (ArithmeticException ase) {
			throw new IllegalArgumentException("gcd(q, p) != 1: " + ase.getMessage());
		}
		// Reducing d mod p−1 and q−1 gives the same result mod each prime with smaller exponents,
		// e.g. p = 11, d = 23 gives 3.
		this.primeExponentP = d.mod(p.subtract(BigInteger.ONE));
		this.primeExponentQ = d.mod(q.subtract(BigInteger.ONE));
	}

	/**
	 * Get the RSA modulus.
	 *
	 * @return the modulus.
	 */
	public BigInteger getModulus() {

		return this.modulus;
	}

	/**
	 * Get the RSA public exponent.
	 *
	 * @return the public exponent.
	 */
	public BigInteger getPublicExponent() {

		return this.publicExponent;
	}

	/**
	 * Get the RSA private exponent.
	 *
	 * @return the private exponent.
	 */
	public BigInteger getPrivateExponent() {

		return this.privateExponent;
	}

	/**
	 * Get the prime p.
	 *
	 * @return the prime p.
	 */
	public BigInteger getPrimeP() {

		return this.primeP;
	}

	/**
	 * Get the prime q.
	 *
	 * @return the prime q.
	 */
	public BigInteger getPrimeQ() {

		return this.primeQ;
	}

	/**
	 * Get the prime exponent p.
	 *
	 * @return the prime exponent p.
	 */
	public BigInteger getPrimeExponentP() {

		return this.primeExponentP;
	}

	/**
	 * Get the prime exponent q.
	 *
	 * @return the prime exponent q.
	 */
	public BigInteger getPrimeExponentQ() {

		return this.primeExponentQ;
	}

	/**
	 * Get the CRT coefficient.
	 *
	 * @return the CRT coefficient.
	 */
	public BigInteger getCrtCoefficient() {

		return this.crtCoefficient;
	}

	/**
	 * RSA decryption with private key.
	 *
	 * @param c the ciphertext.
	 * @return the plaintext.
	 */
	public BigInteger decryptRaw(BigInteger c) {

		// Using the Chinese Remainder Theorem for faster computation.
		BigInteger cP = c.mod(this.primeP);
		BigInteger cQ = c.mod(this.primeQ);
		BigInteger mP = cP.modPow(this.primeExponentP, this.primeP);
		BigInteger mQ = cQ.modPow(this.primeExponentQ, this.primeQ);
		// mod keeps h non-negative when mP < mQ. Example p = 5, q = 3, coefficient 2, message 7:
		// mP = 2, mQ = 1, h = 2, result 1 + 3·2 = 7.
		BigInteger h =
				mP.subtract(mQ).multiply(this.crtCoefficient).mod(this.modulus);
		return mQ.add(this.primeQ.multiply(h)).mod(this.getModulus());
	}

	/**
	 * RSA decryption with private key. Returned message part is padded
	 * to block length.
	 *
	 * @param ciphertext the ciphertext.
	 * @return the padded plaintext.
	 */
	public byte[] decrypt(byte[] ciphertext) {

		BigInteger c = new BigInteger(1, ciphertext);
		BigInteger m = decryptRaw(c);
		// k is the modulus length in bytes, e.g. 256 for 2048 bits; toByteArray may be shorter or
		// carry a leading sign byte, so the output is fitted to k bytes.
		int k = (this.modulus.bitLength() + 7) / 8;
		try {
			return ArrayUtils.fitToLength(m.toByteArray(), k);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Modulus too short: "
					+ ex.getMessage());
		}
	}

	@Override
	public boolean accept(X509Cert certificate) {
		// A certificate without an RSA modulus never matches.
		if (certificate.getRsaModulus() == null) {
			return false;
		}
		// Matches only when both modulus and public exponent equal this key's.
		return this.modulus.equals(new BigInteger(1, certificate.getRsaModulus()))
				&& this.publicExponent.equals(new BigInteger(1, certificate.getRsaPublicExponent()));
		}

	@Override
	public int compareTo(RsaPrivateKey2 other) {
		// Orders by modulus first, then by public exponent.
		int result = this.modulus.compareTo(other.modulus);
		if (result != 0) {
			return result;
		} else if (this.publicExponent == null && other.publicExponent == null) {
			return 0;
		} else {
			return this.publicExponent.compareTo(other.publicExponent);
		}
	}

}
