/*
 * Defines the fixed brainpoolP192r1 curve: the constructor passes its constants to EcCurve and
 * then attaches EcParameters, and the overrides report the curve's OID and name.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * The elliptic curve brainpoolP192r1.
 */
public final class BrainpoolP192r1 extends EcCurve {

	public BrainpoolP192r1() {
		super(new BigInteger("C302F41D932A36CDA7A3463093D18DB78FCE476DE1A86297", 16),
				new BigInteger("6A91174076B1E0E19C39C031FE8685C1CAE040E5C69A28EF", 16),
				new BigInteger("469A28EF7C28CCA3DC721D044F4496BCCA7EF4146FBF25C9", 16),
				new BigInteger("C302F41D932A36CDA7A3462F9E9E916B5BE8F1029AC4ACC1", 16),
				BigInteger.valueOf(1));
		// Set only after super returns, because the EcParameters take this curve object as their
		// first argument, and Java forbids using this inside the super call.
		super.setParameters(new EcParameters(this, new BigInteger("C0A0647EAAB6A48753B033C56CB0F0900A2F5C4853375FD6", 16),
				new BigInteger("14B690866ABD5BB88B5F4828C1490002E6773FA2FA299B8F", 16)));
	}

	@Override
	public byte[] getOid() {
		return ObjectIdentifier.OID_1_3_36_3_3_2_8_1_1_3;
	}

	@Override
	public String toString() {
		return "brainpoolP192r1";
	}
}
