package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Calculation of the SHA-256 message digest.
 */
public final class Sha256Digest extends IntStateDigest {

	/** Date until which SHA-256 has evidence value. */
	private static Date cutoffDate = null;

	public Sha256Digest() {
		// 32 bytes is 256 bits, matching getDigestLength, so keep the two equal.
		super(32);
	}

	@Override
	public HashAlgorithm copy() {
		// This returns a new instance, not a clone of the running hash state.
		return new Sha256Digest();
	}

	@Override
	public void reset() {
		// The parent reset runs before the words below are set, so they are what remains in state.
		super.reset();
		// Standard SHA-256 initial hash words
		state[0] = 0x6A09E667;
		state[1] = 0xBB67AE85;
		state[2] = 0x3C6EF372;
		state[3] = 0xA54FF53A;
		state[4] = 0x510E527F;
		state[5] = 0x9B05688C;
		state[6] = 0x1F83D9AB;
		state[7] = 0x5BE0CD19;
	}

	@Override
	public ObjectIdentifier getDigestOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1);
	}

	@Override
	public ObjectIdentifier getSignatureOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.SHA256_WITH_RSA);
	}

	@Override
	public String getDigestName() {
		return "SHA-256";
	}

	@Override
	public int getDigestLength() {
		return 32;
	}

	@Override
	public String getXmlUri() {
		return "http://www.w3.org/2001/04/xmlenc#sha256";
	}

	@Override
	public String getJavaName() {
		return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	}

	@Override
	public String getProviderName() {
		return "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1";
	}

	@Override
	public String getParameters() {
		return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
	}

	/**
	 * Set the date until which SHA-256 has evidence value for qualified
	 * eIDAS signature.
	 * @param date Date until which SHA-256 is valid.
	 */
	public static void setEvidenceValidUntil(Date date) {
		// The value is shared by all instances, and null restores the default below.
		Sha256Digest.cutoffDate = date;
		Logger.logTrace("SHA-256 will loose its evidence value for qualified eIDAS signatures at "
				+ Sha256Digest.cutoffDate + ".");
	}

	/**
	 * Get the date until which SHA-256 has evidence value for qualifed
	 * eIDAS signatures.
	 * @return Date Date of supposed evidence value for qualified signatures.
	 */
	@Override
	public Date getCreationDate() {
		if (null != cutoffDate) {
			return cutoffDate;
		} else {
			// The month is zero-based. The Date is created anew on every call, in the default time
			// zone.
			return new GregorianCalendar(2031, 0, 1).getTime();
		}
	}

}
