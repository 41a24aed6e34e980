package welroren.dave.bo;

import java.io.Serial;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Business object for one row of ocsp_cert_id_issuer. It holds the raw issuer name and key bytes
 * together with their SHA-1 and SHA-256 hashes as strings.
 */
public class OcspCertIDIssuer extends BusinessObject
{
	// -----------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------

	@Serial
	private static final long serialVersionUID = 20180618001L;	

    // ---------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------

	private byte[]	issuerName;										// ocsp_cert_id_issuer.issuer_name
	private byte[]	issuerKey;										// ocsp_cert_id_issuer.issuer_key
	private String 	issuerNameSha1;									// ocsp_cert_id_issuer.issuer_name_sha1
	private String 	issuerKeySha1;									// ocsp_cert_id_issuer.issuer_key_sha1
	private String 	issuerNameSha256;								// ocsp_cert_id_issuer.issuer_name_sha256
	private String 	issuerKeySha256;								// ocsp_cert_id_issuer.issuer_key_sha256

    // ----------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------

	private static final String[]	attributeNames = 
	{
		"IssuerName",
		"IssuerKey",
		"IssuerNameSha1",
		"IssuerKeySha1",
		"IssuerNameSha256",
		"IssuerKeySha256"
	};

	/**
	 * The returned array is the shared static instance, so callers must not modify it.
	 */
	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException
	{
		// All six attributes are required. The two byte arrays are only null-checked, with no size
		// limit.
		if (getIssuerName() == null)
			throw new LengthLimitException(this, "IssuerName", BoErrorType.REQUIRED);
		if (getIssuerKey() == null)
			throw new LengthLimitException(this, "IssuerKey", BoErrorType.REQUIRED);
		// The checks run in a fixed order, so the first missing or too-long attribute is the one
		// named in the exception.
		String v1 = getIssuerNameSha1();
		if (v1 == null)
			throw new LengthLimitException(this, "IssuerNameSha1", BoErrorType.REQUIRED);
		// Each hash string may be at most 100 characters. A hex SHA-256 digest has 64 characters,
		// which fits.
		if (v1.length() > 100)
			throw new LengthLimitException(this, "IssuerNameSha1", BoErrorType.TOO_LONG);
		String v2 = getIssuerKeySha1();
		if (v2 == null)
			throw new LengthLimitException(this, "IssuerKeySha1", BoErrorType.REQUIRED);
		if (v2.length() > 100)
			throw new LengthLimitException(this, "IssuerKeySha1", BoErrorType.TOO_LONG);
		String v3 = getIssuerNameSha256();
		if (v3 == null)
			throw new LengthLimitException(this, "IssuerNameSha256", BoErrorType.REQUIRED);
		if (v3.length() > 100)
			throw new LengthLimitException(this, "IssuerNameSha256", BoErrorType.TOO_LONG);
		String v4 = getIssuerKeySha256();
		if (v4 == null)
			throw new LengthLimitException(this, "IssuerKeySha256", BoErrorType.REQUIRED);
		if (v4.length() > 100)
			throw new LengthLimitException(this, "IssuerKeySha256", BoErrorType.TOO_LONG);
	}

	/**
	 * Get the issuer name.
	 * 
	 * @return		The issuer name.
	 */
	public byte[] getIssuerName()
	{
		return issuerName;
	}

	/**
	 * Set the issuer name.
	 * 
	 * @param v		The issuer name.
	 */
	public void setIssuerName(byte[] v)
	{
		issuerName = v;
	}

	/**
	 * Get the issuer key.
	 * 
	 * @return		The issuer key.
	 */
	public byte[] getIssuerKey()
	{
		return issuerKey;
	}

	/**
	 * Set the issuer key.
	 * 
	 * @param v		The issuer key.
	 */
	public void setIssuerKey(byte[] v)
	{
		issuerKey = v;
	}

	/**
	 * Get the issuer name SHA-1 hash value.
	 * 
	 * @return		The issuer name SHA-1 hash value.
	 */
	public String getIssuerNameSha1()
	{
		return issuerNameSha1;
	}

	/**
	 * Set the issuer name SHA-1 hash value.
	 * 
	 * @param v		The issuer name SHA-1 hash value.
	 */
	public void setIssuerNameSha1(String v)
	{
		issuerNameSha1 = v;
	}

	/**
	 * Get the issuer key SHA-1 hash value.
	 * 
	 * @return		The issuer key SHA-1 hash value.
	 */
	public String getIssuerKeySha1()
	{
		return issuerKeySha1;
	}

	/**
	 * Set the issuer key SHA-1 hash value.
	 * 
	 * @param v		The issuer key SHA-1 hash value.
	 */
	public void setIssuerKeySha1(String v)
	{
		issuerKeySha1 = v;
	}

	/**
	 * Get the issuer name SHA-256 hash value.
	 * 
	 * @return		The issuer name SHA-256 hash value.
	 */
	public String getIssuerNameSha256()
	{
		return issuerNameSha256;
	}

	/**
	 * Set the issuer name SHA-256 hash value.
	 * 
	 * @param v		The issuer name SHA-256 hash value.
	 */
	public void setIssuerNameSha256(String v)
	{
		issuerNameSha256 = v;
	}

	/**
	 * Get the issuer key SHA-256 hash value.
	 * 
	 * @return		The issuer key SHA-256 hash value.
	 */
	public String getIssuerKeySha256()
	{
		return issuerKeySha256;
	}

	/**
	 * Set the issuer key SHA-256 hash value.
	 * 
	 * @param v		The issuer key SHA-256 hash value.
	 */
	public void setIssuerKeySha256(String v)
	{
		issuerKeySha256 = v;
	}

}
