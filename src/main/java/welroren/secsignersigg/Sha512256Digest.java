package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Calculation of the SHA-512/256 message digest.
 */
public final class Sha512256Digest extends LongStateDigest {

	/** Date until which SHA-512/256 has evidence value. */
	private static Date cutoffDate = null;

	public Sha512256Digest() {
		// 32 bytes make 256 bits; this value has to match the one returned by getDigestLength.
		super(32);
	}

	@Override
	public HashAlgorithm copy() {
		return new Sha512256Digest();
	}

	@Override
	public void reset() {
		// The superclass reset runs first, so these words replace the ones it sets.
		super.reset();
		// Standard SHA-512/256 initial hash words
		state[0] = 0x22312194FC2BF72CL;
		state[1] = 0x9F555FA3C84C64C2L;
		state[2] = 0x2393B86B6F53B151L;
		state[3] = 0x963877195940EABDL;
		state[4] = 0x96283EE2A88EFFE3L;
		state[5] = 0xBE5E1E2553863992L;
		state[6] = 0x2B0199FC2C85B8AAL;
		state[7] = 0x0EB72DDC81C52CA2L;
	}

	@Override
	public ObjectIdentifier getDigestOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_6);
	}

	@Override
	public ObjectIdentifier getSignatureOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.SHA512_256_WITH_RSA);
	}

	@Override
	public String getDigestName() {
		return "SHA-512/256";
	}

	@Override
	public int getDigestLength() {
		return 32;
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
	 * Set the date until which SHA-512/256 has evidence value for qualified
	 * eIDAS signature.
	 * @param date Date until which SHA-512/256 is valid.
	 */
	public static void setEvidenceValidUntil(Date date) {
		// The date is static and shared by all instances; passing null brings back the default.
		Sha512256Digest.cutoffDate = date;
		Logger.logTrace("SHA-512/256 will loose its evidence value for qualified eIDAS signatures at "
				+ Sha512256Digest.cutoffDate + ".");
	}

	/**
	 * Get the date until which SHA-512/256 has evidence value for qualifed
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
