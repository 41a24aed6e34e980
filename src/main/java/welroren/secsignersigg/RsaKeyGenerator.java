package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Generate a RSA key pair.
 */
public class RsaKeyGenerator {

	/**
	 * RSA key size in bits
	 */
	private int bitLength;

	/**
	 * Public exponent
	 */
	private BigInteger publicExponent;

	/**
	 * Random source required during key generation
	 */
	private SecureRandomSource random;
	
	// Default: Public exponent value if none is given explicitly.
	private static final BigInteger DEFAULT_PUBLIC_EXPONENT = BigInteger.valueOf(65537);

	/**
	 * Creates a key generator for non-default public exponent.
	 * 
	 * @param pubExpo exponent of public RSA key. This is normally 0x10001.
	 */
	public RsaKeyGenerator(int bitLength, BigInteger pubExpo, SecureRandomSource random) throws SecSignerCheckException {
		super();
		Objects.requireNonNull(random, "RSA key generator random source is null.");
		Objects.requireNonNull(pubExpo, "RSA key generator public exponent is null.");
		// Only a lower bound is enforced here.
		if (bitLength < 1024) {
			throw new SecSignerCheckException("RSA key generator bit length to small.");
		}		
		this.publicExponent = pubExpo;
		this.bitLength = bitLength;
		this.random = random;
	}

	/**
	 * Creates a key generator for using the default {@code public exponent}.
	 */
	public RsaKeyGenerator(int bitLength, SecureRandomSource random) throws SecSignerCheckException {
		this(bitLength, DEFAULT_PUBLIC_EXPONENT, random);
	}

	/**
	 * This methode generates a RSA Keypair with given public exponent.
	 * 
	 * @return RSA key pair
	 */
	public RsaKeyPair generate() {
		// For an odd bitLength, q gets the extra bit. Example: 2049 gives 1024 and 1025.
		int halfBits = (this.bitLength/2);
		int otherHalfBits = (this.bitLength - halfBits);
		BigInteger p, q;
		BigInteger modulus;
		BigInteger phi;
		BigInteger privateExpo;
		do {
			// Probable primes with certainty 80, meaning error probability below 2^-80.
			p = new BigInteger(halfBits, 80, this.random);
			q = new BigInteger(otherHalfBits, 80, this.random);
			// Retry until the primes differ and the product has exactly bitLength bits, since two
			// halves can yield one bit less. The public exponent must also be coprime to p-1 and
			// q-1.
			modulus = p.multiply(q);
		} while (p.compareTo(q) == 0 || modulus.bitLength() != this.bitLength
				|| !this.publicExponent.gcd(p.subtract(BigInteger.ONE)).equals(BigInteger.ONE)
				|| !this.publicExponent.gcd(q.subtract(BigInteger.ONE)).equals(BigInteger.ONE));
		phi = (p.subtract(BigInteger.ONE)).multiply(q.subtract(BigInteger.ONE)) ;
		// The inverse exists because the loop made the exponent coprime to both factors of phi.
		privateExpo = this.publicExponent.modInverse(phi);
		return buildKeyPair(modulus, this.publicExponent, privateExpo, p, q);
	}
	
    /**
     * Helping method to build up a KeyPairObjekt
     */
    private static RsaKeyPair buildKeyPair(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger primeP, BigInteger primeQ) {
    	RsaPublicKey publicKey = new RsaPublicKey(modulus, publicExponent);
    	RsaPrivateKey2 privateKey = new RsaPrivateKey2(publicExponent, privateExponent, primeP, primeQ);
        return new RsaKeyPair(publicKey, privateKey); 
    }
    
}
