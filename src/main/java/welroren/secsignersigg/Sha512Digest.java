package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Calculation of the SHA-512 message digest.
 */
public final class Sha512Digest extends LongStateDigest {

	/** Date until which SHA-512 has evidence value. */
	private static Date cutoffDate = null;

	public Sha512Digest() {
		super(64);
	}

	@Override
	public HashAlgorithm copy() {
		// Returns a newly constructed SHA-512 digest; nothing absorbed by this instance is carried
		// into it.
		return new Sha512Digest();
	}

	@Override
	public void reset() {
		super.reset();
		// Standard SHA-512 initial hash words; changing any one yields a digest that no longer
		// matches SHA-512.
		state[0] = 0x6A09E667F3BCC908L;
		state[1] = 0xBB67AE8584CAA73BL;
		state[2] = 0x3C6EF372FE94F82BL;
		state[3] = 0xA54FF53A5F1D36F1L;
		state[4] = 0x510E527FADE682D1L;
		state[5] = 0x9B05688C2B3E6C1FL;
		state[6] = 0x1F83D9ABFB41BD6BL;
		state[7] = 0x5BE0CD19137E2179L;
	}

	@Override
	public ObjectIdentifier getDigestOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_3);
	}

	public ObjectIdentifier getMgf1Oid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.SHA512_WITH_RSA);
	}

	@Override
	public ObjectIdentifier getSignatureOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.SHA512_WITH_RSA);
	}

	@Override
	public String getDigestName() {
		return "SHA-512";
	}

	@Override
	public int getDigestLength() {
		return 64;
	}

	@Override
	public String getXmlUri() {
		return "http://www.w3.org/2001/04/xmlenc#sha512";
	}

	@Override
	public String getJavaName() {
		return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
	}

	@Override
	public String getProviderName() {
		return "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1";
	}

	@Override
	public String getParameters() {
		return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512";
	}

	/**
	 * Set the date until which SHA-512 has evidence value for qualified
	 * eIDAS signature.
	 * @param date Date until which SHA-512 is valid.
	 */
	public static void setEvidenceValidUntil(Date date) {
		// Static, so the date applies to every SHA-512 digest in the process; null restores the
		// default.
		Sha512Digest.cutoffDate = date;
		Logger.logTrace("SHA-512 will loose its evidence value for qualified eIDAS signatures at "
				+ Sha512Digest.cutoffDate + ".");
	}

	/**
	 * Get the date until which the SHA-512 has evidence value for qualifed
	 * eIDAS signatures.
	 * @return Date Date of supposed evidence value for qualified signatures.
	 */
	@Override
	public Date getCreationDate() {
		// Without a configured date, 1 January 2031 in the default time zone is used; month 0 is
		// January.
		if (null != cutoffDate) {
			return cutoffDate;
		} else {
			// If no date was specifed, use the default date.
			return new GregorianCalendar(2031, 0, 1).getTime();
		}
	}

}
