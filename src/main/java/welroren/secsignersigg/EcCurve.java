package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Random;

/**
 * Elliptic curve domain parameters over a prime field: y^2 = x^3 + a*x + b mod p, with a base point
 * (generator) of the given order and cofactor. The point arithmetic is done in affine coordinates.
 */
public class EcCurve {

	private final BigInteger prime;
	private final BigInteger a;
	private final BigInteger b;
	private final BigInteger order;
	private final BigInteger cofactor;
	private EcParameters generator;

	/**
	 * @param prime the field prime p
	 * @param a the coefficient a
	 * @param b the coefficient b
	 * @param order the order of the base point
	 * @param cofactor the cofactor
	 */
	public EcCurve(BigInteger prime, BigInteger a, BigInteger b, BigInteger order, BigInteger cofactor) {
		this.prime = prime;
		// a and b are reduced to [0, p) so that a value given as negative, such as -3, still
		// passes isOnCurve and encodes to field length octets.
		this.a = a.mod(prime);
		this.b = b.mod(prime);
		this.order = order;
		this.cofactor = cofactor;
	}

	/**
	 * Set the base point (generator) of this curve.
	 * @param generator a point on this curve
	 */
	public void setParameters(EcParameters generator) {
		this.generator = generator;
	}

	public EcParameters getGenerator() {
		return generator;
	}

	public BigInteger getPrime() {
		return prime;
	}

	BigInteger getA() {
		return a;
	}

	BigInteger getB() {
		return b;
	}

	public BigInteger getOrder() {
		return order;
	}

	/**
	 * @return the content octets of the OID of a named curve, null for explicitly given parameters
	 */
	public byte[] getOid() {
		return null;
	}

	/** @return the length of a field element in octets */
	int getFieldLength() {
		// Bit length rounded up to whole octets, e.g. a 256-bit prime gives 32 and a 521-bit prime
		// gives 66.
		return (prime.bitLength() + 7) / 8;
	}

	/**
	 * Check that the base point lies on the curve and has the given order.
	 * @throws ParseException if the parameters are inconsistent
	 */
	public void checkValid() throws ParseException {
		if (null == generator || !isOnCurve(generator.getX(), generator.getY()) || !generator.multiply(order).isInfinity()) {
			throw new ParseException("Invalid elliptic curve domain parameters", 0);
		}
	}

	boolean isOnCurve(BigInteger x, BigInteger y) {
		// Tests y^2 - (x^2 + a)x - b ≡ 0 mod p; mod always returns a non-negative value, so signum
		// is 0 only for a point on the curve.
		return y.multiply(y).subtract(x.multiply(x).add(a).multiply(x)).subtract(b).mod(prime).signum() == 0;
	}

	/**
	 * Generate a key pair: a random private value in [1, order-1] and its public point.
	 * @param random source of the private value
	 * @return the key pair
	 */
	public EcPrivateKey generateKeyPair(Random random) {
		BigInteger d;
		do {
			// Draws from [0, 2^bits) and retries on 0 or values ≥ order; because order ≥
			// 2^(bits-1), fewer than two draws are needed on average.
			d = new BigInteger(order.bitLength(), random);
		} while (d.signum() == 0 || d.compareTo(order) >= 0);
		return new EcPrivateKey(d, generator.multiply(d));
	}

	/**
	 * Multiply a point with a scalar, e.g. a peer's public key with the own private value.
	 * @param k the scalar
	 * @param point a point on this curve
	 * @return the product
	 * @throws ParseException if the point is not on this curve
	 */
	public EcParameters multiplyPoint(BigInteger k, EcParameters point) throws ParseException {
		// The addition formulas never use b, so a point off this curve would still multiply
		// without error; this check keeps the result on this curve.
		if (point.isInfinity() || !isOnCurve(point.getX(), point.getY())) {
			throw new ParseException("The point is not on the curve", 0);
		}
		return point.multiply(k);
	}

	/**
	 * ECDH: the x coordinate of the product of a private value and a peer's public point.
	 * @param k the own private value
	 * @param point the peer's public point
	 * @return the shared secret in field length octets
	 * @throws ParseException if the point is not on this curve or the product is the point at infinity
	 */
	public byte[] deriveSecret(BigInteger k, EcParameters point) throws ParseException {
		EcParameters shared = multiplyPoint(k, point);
		// The point at infinity has no x coordinate, so it cannot give a secret.
		if (shared.isInfinity()) {
			throw new ParseException("The shared point is the point at infinity", 0);
		}
		return shared.getXBytes();
	}

	EcParameters add(EcParameters p1, EcParameters p2) {
		if (p1.isInfinity()) return p2;
		if (p2.isInfinity()) return p1;
		BigInteger lambda;
		if (p1.getX().equals(p2.getX())) {
			// Same x with a different y is P + (-P), and doubling a point with y = 0 gives a
			// vertical tangent; both sums are the point at infinity.
			if (!p1.getY().equals(p2.getY()) || p1.getY().signum() == 0) {
				return new EcParameters(this, null, null);
			}
			// Tangent slope (3x^2 + a) / 2y; y is non-zero here, so the inverse mod p exists.
			lambda = p1.getX().pow(2).multiply(BigInteger.valueOf(3)).add(a)
					.multiply(p1.getY().shiftLeft(1).modInverse(prime)).mod(prime);
		} else {
			// Chord slope (y2 - y1) / (x2 - x1); the x values differ, so the inverse mod p exists.
			lambda = p2.getY().subtract(p1.getY()).multiply(p2.getX().subtract(p1.getX()).modInverse(prime)).mod(prime);
		}
		BigInteger x = lambda.pow(2).subtract(p1.getX()).subtract(p2.getX()).mod(prime);
		BigInteger y = lambda.multiply(p1.getX().subtract(x)).subtract(p1.getY()).mod(prime);
		return new EcParameters(this, x, y);
	}

	EcParameters multiply(EcParameters point, BigInteger k) {
		EcParameters result = new EcParameters(this, null, null);
		// Reducing mod order also makes a negative k non-negative; k ≡ 0 leaves the loop empty and
		// returns the point at infinity.
		BigInteger n = k.mod(order);
		// Left-to-right double-and-add, e.g. k = 5 (binary 101): P, then 2P, then 4P + P = 5P.
		for (int i = n.bitLength() - 1; i >= 0; i--) {
			result = add(result, result);
			if (n.testBit(i)) {
				result = add(result, point);
			}
		}
		return result;
	}

	/**
	 * Get a named curve.
	 * @param oid the OID of the curve
	 * @return the curve
	 * @throws ParseException if the curve is not known
	 */
	public static EcCurve fromOid(ObjectIdentifier oid) throws ParseException {
		// Each call returns a new curve instance.
		if (oid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_3_1_7)) return new P256Curve();
		if (oid.matchesDer(ObjectIdentifier.OID_1_3_132_0_34)) return new P384Curve();
		if (oid.matchesDer(ObjectIdentifier.OID_1_3_132_0_35)) return new Secp521r1Curve();
		if (oid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_3_1_1)) return new Secp192r1Curve();
		if (oid.matchesDer(ObjectIdentifier.OID_1_3_132_0_33)) return new Secp224r1Curve();
		if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_2_8_1_1_3)) return new BrainpoolP192r1();
		if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_2_8_1_1_5)) return new BrainpoolP224r1Curve();
		if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_2_8_1_1_7)) return new BrainpoolP256r1Curve();
		if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_2_8_1_1_9)) return new BrainpoolP320r1Curve();
		if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_2_8_1_1_11)) return new BrainpoolP384r1Curve();
		if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_2_8_1_1_13)) return new BrainpoolP512r1Curve();
		throw new ParseException("Unknown elliptic curve " + oid.toDotString(), 0);
	}

	/**
	 * Get the curve of ECParameters (RFC 3279): a named curve OID or the explicit
	 * SEQUENCE { version, fieldID { prime-field, p }, curve { a, b [, seed] }, base, order [, cofactor] }.
	 * @param params the parameters
	 * @return the curve
	 * @throws ParseException if the parameters cannot be read
	 */
	public static EcCurve fromAsn1(Asn1Object params) throws ParseException {
		if (params instanceof ObjectIdentifier) {
			return fromOid((ObjectIdentifier) params);
		}
		if (!(params instanceof Sequence)) {
			throw new ParseException("Unsupported elliptic curve parameters " + params, 0);
		}
		try {
			Sequence seq = (Sequence) params;
			// Element 0, the version, is not read.
			Sequence field = (Sequence) seq.getElement(1);
			if (!((ObjectIdentifier) field.getElement(0)).matchesDer(ObjectIdentifier.OID_1_2_840_10045_1_1)) {
				throw new ParseException("Only prime field curves are supported", 0);
			}
			BigInteger p = ((AsnInteger) field.getElement(1)).toBigInteger();
			Sequence coefficients = (Sequence) seq.getElement(2);
			// a and b are FieldElements, read as unsigned big-endian octets.
			BigInteger a = new BigInteger(1, ((OctetString) coefficients.getElement(0)).getValue());
			BigInteger b = new BigInteger(1, ((OctetString) coefficients.getElement(1)).getValue());
			BigInteger n = ((AsnInteger) seq.getElement(4)).toBigInteger();
			// The cofactor is optional and defaults to 1.
			BigInteger h = seq.size() > 5 ? ((AsnInteger) seq.getElement(5)).toBigInteger() : BigInteger.ONE;
			EcCurve curve = new EcCurve(p, a, b, n, h);
			// The base point is decoded only after the curve exists, since decoding needs its
			// field length and checks the point against it.
			curve.setParameters(new EcParameters(curve, ((OctetString) seq.getElement(3)).getValue()));
			return curve;
		} catch (ClassCastException | IndexOutOfBoundsException | java.io.IOException e) {
			throw new ParseException("Cannot read elliptic curve parameters: " + e, 0);
		}
	}
}
