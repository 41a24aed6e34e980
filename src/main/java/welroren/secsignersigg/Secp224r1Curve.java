/*
 * Defines the standard secp224r1 elliptic curve from its fixed hex constants, with the object
 * identifier and name it reports.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * The elliptic curve secp224r1.
 */
public final class Secp224r1Curve extends EcCurve {

	public Secp224r1Curve() {
		super(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF000000000000000000000001", 16),
				new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFE", 16),
				new BigInteger("B4050A850C04B3ABF54132565044B0B7D7BFD8BA270B39432355FFB4", 16),
				new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFF16A2E0B8F03E13DD29455C5C2A3D", 16),
				BigInteger.valueOf(1));
		// Set in a separate call after super, since the parameter set needs a reference to this
		// curve, which is not available while super's arguments are evaluated.
		super.setParameters(new EcParameters(this, new BigInteger("B70E0CBD6BB4BF7F321390B94A03C1D356C21122343280D6115C1D21", 16),
				new BigInteger("BD376388B5F723FB4C22DFE6CD4375A05A07476444D5819985007E34", 16)));
	}

	@Override
	public byte[] getOid() {
		return ObjectIdentifier.OID_1_3_132_0_33;
	}

	@Override
	public String toString() {
		return "secp224r1";
	}
}
