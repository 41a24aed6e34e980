/*
 * Defines the standard curve secp256r1 (NIST P-256). The constructor passes the field prime,
 * coefficients a and b, the group order and cofactor 1 to EcCurve, then attaches the base point.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * The elliptic curve secp256r1.
 */
public final class P256Curve extends EcCurve {

	public P256Curve() {
		super(new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16),
				new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16),
				new BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16),
				new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16),
				BigInteger.valueOf(1));
		// The base point needs this curve object, so it is set after the super call; the two
		// values are its x and y coordinates.
		super.setParameters(new EcParameters(this, new BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16),
				new BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16)));
	}

	@Override
	public byte[] getOid() {
		return ObjectIdentifier.OID_1_2_840_10045_3_1_7;
	}

	@Override
	public String toString() {
		return "secp256r1";
	}
}
