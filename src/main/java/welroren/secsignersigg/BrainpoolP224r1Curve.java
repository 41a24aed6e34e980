/*
 * Defines the fixed brainpoolP224r1 curve in the same way as the other Brainpool classes: the
 * constructor passes its constants to EcCurve, then attaches EcParameters, and the overrides give
 * the OID and name.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * The elliptic curve brainpoolP224r1.
 */
public final class BrainpoolP224r1Curve extends EcCurve {

	public BrainpoolP224r1Curve() {
		super(new BigInteger("D7C134AA264366862A18302575D1D787B09F075797DA89F57EC8C0FF", 16),
				new BigInteger("68A5E62CA9CE6C1C299803A6C1530B514E182AD8B0042A59CAD29F43", 16),
				new BigInteger("2580F63CCFE44138870713B1A92369E33E2135D266DBB372386C400B", 16),
				new BigInteger("D7C134AA264366862A18302575D0FB98D116BC4B6DDEBCA3A5A7939F", 16),
				BigInteger.valueOf(1));
		// Attached only after the super constructor, since these EcParameters are built on this
		// curve instance.
		super.setParameters(new EcParameters(this, new BigInteger("D9029AD2C7E5CF4340823B2A87DC68C9E4CE3174C1E6EFDEE12C07D", 16),
				new BigInteger("58AA56F772C0726F24C6B89E4ECDAC24354B9E99CAA3F6D3761402CD", 16)));
	}

	@Override
	public byte[] getOid() {
		return ObjectIdentifier.OID_1_3_36_3_3_2_8_1_1_5;
	}

	@Override
	public String toString() {
		return "brainpoolP224r1";
	}
}
