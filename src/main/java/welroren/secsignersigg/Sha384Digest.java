package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Calculation of the SHA-384 message digest.
 */
public final class Sha384Digest extends LongStateDigest {

	/** Date until which SHA-384 has evidence value. */
	private static Date cutoffDate = null;

	public Sha384Digest() {
		// 48 bytes make 384 bits; this value has to match the one returned by getDigestLength.
		super(48);
	}

	@Override
	public HashAlgorithm copy() {
		// The new object receives only the output length, so no hashed input is carried over.
		return new Sha384Digest();
	}

	@Override
	public void reset() {
		// The superclass reset runs first, so the eight words below overwrite whatever it left in
		// state.
		super.reset();
		// Standard SHA-384 initial hash words
		state[0] = 0xCBBB9D5DC1059ED8L;
		state[1] = 0x629A292A367CD507L;
		state[2] = 0x9159015A3070DD17L;
		state[3] = 0x152FECD8F70E5939L;
		state[4] = 0x67332667FFC00B31L;
		state[5] = 0x8EB44A8768581511L;
		state[6] = 0xDB0C2E0D64F98FA7L;
		state[7] = 0x47B5481DBEFA4FA4L;
	}

	@Override
	public ObjectIdentifier getDigestOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_2);
	}

	@Override
	public ObjectIdentifier getSignatureOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.SHA384_WITH_RSA);
	}

	@Override
	public String getDigestName() {
		return "SHA-384";
	}

	@Override
	public int getDigestLength() {
		return 48;
	}

	@Override
	public String getXmlUri() {
		return "http://www.w3.org/2001/04/xmldsig-more#sha384";
	}

	@Override
	public String getJavaName() {
		return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
	}

	@Override
	public String getProviderName() {
		return "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1";
	}

	@Override
	public String getParameters() {
		return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384";
	}

	/**
	 * Set the date until which SHA-384 has evidence value for qualified
	 * eIDAS signature.
	 * @param date Date until which SHA-384 is valid.
	 */
	public static void setEvidenceValidUntil(Date date) {
		// The date is static and shared by all instances; passing null brings back the default.
		Sha384Digest.cutoffDate = date;
		Logger.logTrace("SHA-384 will loose its evidence value for qualified eIDAS signatures at "
				+ Sha384Digest.cutoffDate + ".");
	}

	/**
	 * Get the date until which SHA-384 has evidence value for qualifed
	 * eIDAS signatures.
	 * @return Date Date of supposed evidence value for qualified signatures.
	 */
	@Override
	public Date getCreationDate() {
		if (null != cutoffDate) {
			return cutoffDate;
		} else {
			// Months count from zero, so 0 is January; the time is midnight in the default time
			// zone.
			return new GregorianCalendar(2031, 0, 1).getTime();
		}
	}

}
