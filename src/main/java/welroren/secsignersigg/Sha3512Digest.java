package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Calculation of the SHA3-512 message digest.
 */
public final class Sha3512Digest extends KeccakDigest {

	/** Date until which SHA3-512 has evidence value. */
	private static Date cutoffDate = null;

	public Sha3512Digest() {
		// The length is given in bytes: 64 bytes make the 512 output bits.
		super(64);
	}

	@Override
	public HashAlgorithm copy() {
		// The new object receives only the output length, so no input absorbed by this one is
		// carried over.
		return new Sha3512Digest();
	}

	@Override
	public ObjectIdentifier getDigestOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_10);
	}

	@Override
	public ObjectIdentifier getSignatureOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_16);
	}

	@Override
	public String getDigestName() {
		return "SHA3-512";
	}

	@Override
	public String getXmlUri() {
		return "http://www.w3.org/2007/05/xmldsig-more#sha3-512";
	}

	@Override
	public String getJavaName() {
		return "http://www.w3.org/2021/04/xmldsig-more#rsa-sha3-512";
	}

	@Override
	public String getProviderName() {
		return "http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1";
	}

	@Override
	public String getParameters() {
		return "http://www.w3.org/2021/04/xmldsig-more#ecdsa-sha3-512";
	}

	/**
	 * Set the date until which SHA3-512 has evidence value for qualified
	 * eIDAS signature.
	 * @param date Date until which SHA3-512 is valid.
	 */
	public static void setEvidenceValidUntil(Date date) {
		// The date is static and shared by all instances of this class; passing null brings back
		// the default.
		Sha3512Digest.cutoffDate = date;
		Logger.logTrace("SHA3-512 will loose its evidence value for qualified eIDAS signatures at "
				+ Sha3512Digest.cutoffDate + ".");
	}

	/**
	 * Get the date until which SHA3-512 has evidence value for qualifed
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
