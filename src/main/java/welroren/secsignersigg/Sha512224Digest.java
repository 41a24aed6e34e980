package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Calculation of the SHA-512/224 message digest.
 */
public final class Sha512224Digest extends LongStateDigest {

	/** Date until which SHA-512/224 has evidence value. */
	private static Date cutoffDate = null;

	public Sha512224Digest() {
		// 28 bytes make 224 bits; this value has to match the one returned by getDigestLength.
		super(28);
	}

	@Override
	public HashAlgorithm copy() {
		return new Sha512224Digest();
	}

	@Override
	public void reset() {
		// The superclass reset runs first, so these words replace the ones it sets.
		super.reset();
		// Standard SHA-512/224 initial hash words
		state[0] = 0x8C3D37C819544DA2L;
		state[1] = 0x73E1996689DCD4D6L;
		state[2] = 0x1DFAB7AE32FF9C82L;
		state[3] = 0x679DD514582F9FCFL;
		state[4] = 0x0F6D2B697BD44DA8L;
		state[5] = 0x77E36F7304C48942L;
		state[6] = 0x3F9D85A86A1D36C8L;
		state[7] = 0x1112E6AD91D692A1L;
	}

	@Override
	public ObjectIdentifier getDigestOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_5);
	}

	@Override
	public ObjectIdentifier getSignatureOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.SHA512_224_WITH_RSA);
	}

	@Override
	public String getDigestName() {
		return "SHA-512/224";
	}

	@Override
	public int getDigestLength() {
		return 28;
	}

	@Override
	public String getXmlUri() {
		// No XML algorithm URI exists for this digest here, so callers of the four URI getters
		// have to handle null.
		return null;
	}

	@Override
	public String getJavaName() {
		return null;
	}

	@Override
	public String getProviderName() {
		return null;
	}

	@Override
	public String getParameters() {
		return null;
	}

	/**
	 * Set the date until which SHA-512/224 has evidence value for qualified
	 * eIDAS signature.
	 * @param date Date until which SHA-512/224 is valid.
	 */
	public static void setEvidenceValidUntil(Date date) {
		// The date is static and shared by all instances; passing null brings back the default.
		Sha512224Digest.cutoffDate = date;
		Logger.logTrace("SHA-512/224 will loose its evidence value for qualified eIDAS signatures at "
				+ Sha512224Digest.cutoffDate + ".");
	}

	/**
	 * Get the date until which SHA-512/224 has evidence value for qualifed
	 * eIDAS signatures.
	 * @return Date Date of supposed evidence value for qualified signatures.
	 */
	@Override
	public Date getCreationDate() {
		if (null != cutoffDate) {
			return cutoffDate;
		} else {
			// Months count from zero, so 0 is January.
			return new GregorianCalendar(2031, 0, 1).getTime();
		}
	}

}
