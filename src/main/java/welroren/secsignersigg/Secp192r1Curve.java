/*
 * Defines the standard secp192r1 elliptic curve by its fixed constants, its OID and its name.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * The elliptic curve secp192r1.
 */
public final class Secp192r1Curve extends EcCurve {

	public Secp192r1Curve() {
		super(new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFF", 16),
				new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFFFFFFFFFFFC", 16),
				new BigInteger("64210519E59C80E70FA7E9AB72243049FEB8DEECC146B9B1", 16),
				new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFF99DEF836146BC9B1B4D22831", 16),
				BigInteger.valueOf(1));
		// The parameters are set after super because they are built from this curve, which cannot
		// be referenced before the superclass constructor returns.
		super.setParameters(new EcParameters(this, new BigInteger("188DA80EB03090F67CBF20EB43A18800F4FF0AFD82FF1012", 16),
				new BigInteger("7192B95FFC8DA78631011ED6B24CDD573F977A11E794811", 16)));
	}

	@Override
	public byte[] getOid() {
		return ObjectIdentifier.OID_1_2_840_10045_3_1_1;
	}

	@Override
	public String toString() {
		return "secp192r1";
	}
}
