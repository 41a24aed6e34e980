package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Calculation of the SHA-224 message digest.
 */
public final class Sha224Digest extends IntStateDigest {

	/** Date until which SHA-224 has evidence value. */
	private static Date cutoffDate = null;

	public Sha224Digest() {
		// 28 bytes is 224 bits, the same length getDigestLength returns, so keep the two equal.
		super(28);
	}

	@Override
	public HashAlgorithm copy() {
		// This returns a fresh instance. Data already hashed into this one is not carried over.
		return new Sha224Digest();
	}

	@Override
	public void reset() {
		// The parent reset runs first, so these words are the ones left in state.
		super.reset();
		// Standard SHA-224 initial hash words
		state[0] = 0xC1059ED8;
		state[1] = 0x367CD507;
		state[2] = 0x3070DD17;
		state[3] = 0xF70E5939;
		state[4] = 0xFFC00B31;
		state[5] = 0x68581511;
		state[6] = 0x64F98FA7;
		state[7] = 0xBEFA4FA4;
	}

	@Override
	public ObjectIdentifier getDigestOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_4);
	}

	@Override
	public ObjectIdentifier getSignatureOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_1_14);
	}

	@Override
	public String getDigestName() {
		return "SHA-224";
	}

	@Override
	public int getDigestLength() {
		return 28;
	}

	@Override
	public String getXmlUri() {
		return "http://www.w3.org/2001/04/xmldsig-more#sha224";
	}

	@Override
	public String getJavaName() {
		return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224";
	}

	@Override
	public String getProviderName() {
		return "http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1";
	}

	@Override
	public String getParameters() {
		return "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224";
	}

	/**
	 * Set the date until which SHA-224 has evidence value for qualified
	 * eIDAS signature.
	 * @param date Date until which SHA-224 is valid.
	 */
	public static void setEvidenceValidUntil(Date date) {
		// The field is static, so the value holds for every instance. Passing null brings back the
		// default.
		Sha224Digest.cutoffDate = date;
		Logger.logTrace("SHA-224 will loose its evidence value for qualified eIDAS signatures at "
				+ Sha224Digest.cutoffDate + ".");
	}

	/**
	 * Get the date until which SHA-224 has evidence value for qualifed
	 * eIDAS signatures.
	 * @return Date Date of supposed evidence value for qualified signatures.
	 */
	@Override
	public Date getCreationDate() {
		if (null != cutoffDate) {
			return cutoffDate;
		} else {
			// The month argument is zero-based. A new Date is built on each call, in the default
			// time zone.
			return new GregorianCalendar(2026, 0, 1).getTime();
		}
	}

}
