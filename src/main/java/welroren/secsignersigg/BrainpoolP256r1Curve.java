/*
 * Defines the fixed brainpoolP256r1 curve: the constructor hands its hexadecimal constants to
 * EcCurve and then attaches EcParameters built on this instance.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * The elliptic curve brainpoolP256r1.
 */
public final class BrainpoolP256r1Curve extends EcCurve {

	public BrainpoolP256r1Curve() {
		super(new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377", 16),
				new BigInteger("7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9", 16),
				new BigInteger("26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6", 16),
				new BigInteger("A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7", 16),
				BigInteger.valueOf(1));
		// Set after super for the same reason as in the other curves, because it refers to this.
		super.setParameters(new EcParameters(this, new BigInteger("8BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262", 16),
				new BigInteger("547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997", 16)));
	}

	@Override
	public byte[] getOid() {
		return ObjectIdentifier.OID_1_3_36_3_3_2_8_1_1_7;
	}

	@Override
	public String toString() {
		// The returned name is the curve's standard name, not the class name BrainpoolP256r1Curve.
		return "brainpoolP256r1";
	}
}
