package welroren.secsignersigg;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Objects;

/**
 * RSA public key.
 */
public final class RsaPublicKey implements Serializable {

	/** The RSA modulus. */
	private BigInteger modulus;

	/** The RSA public exponent. */
	private BigInteger publicExponent;

	/**
	 * Public constructor.
	 *
	 * @param modulus RSA modulus n.
	 * @param publicExponent RSA public exponent e.
	 */
	public RsaPublicKey(BigInteger modulus, BigInteger publicExponent) {
		// Null values fail here with a NullPointerException, and the fields are set only here, so
		// the getters never return null. Sign and size are not checked.
		Objects.requireNonNull(modulus, "n == null");
		Objects.requireNonNull(publicExponent, "e == null");
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	/**
	 * Return the RSA modulus.
	 *
	 * @return The RSA modulus n.
	 */
	public BigInteger getModulus() {
		return this.modulus;
	}

	/**
	 * Return the RSA public exponent.
	 *
	 * @return The RSA public exponent e.
	 */
	public BigInteger getPublicExponent() {
		return this.publicExponent;
	}

}
