package welroren.dave.bo;

import java.io.Serial;
import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Business object for one archived OCSP response. It links a certificate serial number and an
 * issuer row id to the response bytes and to the status, dates and algorithm ids taken from that
 * response.
 */
public class OcspRespArchived extends BusinessObject
{
	// -----------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------

	@Serial
	private static final long serialVersionUID = 20240417001L;	

    // ---------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------

	private String 	certSerialNumber;								// ocsp_resp_archived.cert_serial_number
	/**
	 * This value refers to the id of an OcspCertIDIssuer row.
	 */
	private Long	ocspCertIdIssuerId;								// ocsp_resp_archived.ocsp_cert_id_issuer_id
	private byte[]	ocspResp;										// ocsp_resp_archived.ocsp_resp
	private Long	ocspCertStatus;									// ocsp_resp_archived.ocsp_cert_status
	private Date	ocspThisUpdate; 								// ocsp_resp_archived.ocsp_this_update
	private Date	ocspNextUpdate; 								// ocsp_resp_archived.ocsp_next_update
	private Date	ocspProducedAt; 								// ocsp_resp_archived.ocsp_produced_at
	private Date	ocspRevocationTime; 							// ocsp_resp_archived.ocsp_revocation_time
	private Long	ocspSigAlgId;									// ocsp_resp_archived.ocsp_sig_alg_id
	private Long	ocspHashAlgId;									// ocsp_resp_archived.ocsp_hash_alg_id
	private Long	ocspCrtSigAlgId;								// ocsp_resp_archived.ocsp_crt_sig_alg_id
	private Long	ocspCrtHashAlgId;								// ocsp_resp_archived.ocsp_crt_hash_alg_id
	/**
	 * The matching attribute name is spelled "ocspRevocReason" with a lower-case first letter,
	 * unlike the other entries.
	 */
	private Long	ocspRevocReason;								// ocsp_resp_archived.ocsp_revoc_reason

    // ----------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------

	private static final String[]	attributeNames = 
	{
		"CertSerialNumber",
		"OcspCertIDIssuerId",
		"OcspResp",
		"OcspCertStatus",
		"OcspThisUpdate",
		"OcspNextUpdate",
		"OcspProducedAt",
		"OcspRevocationTime",
		"OcspSigAlgId",
		"OcspHashAlgId",
		"OcspCrtSigAlgId",
		"OcspCrtHashAlgId",
		"ocspRevocReason"
	};

	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}

	/**
	 * Required attributes are the serial number, issuer id, response bytes, status, thisUpdate and
	 * all four algorithm ids.
	 */
	@Override
	public void validate() throws LengthLimitException
	{
		String v1 = getCertSerialNumber();
		if (v1 == null)
			throw new LengthLimitException(this, "CertSerialNumber", BoErrorType.REQUIRED);
		// The serial number string may be at most 255 characters.
		if (v1.length() > 255)
			throw new LengthLimitException(this, "CertSerialNumber", BoErrorType.TOO_LONG);
		if (getOcspCertIdIssuerId() == null)
			throw new LengthLimitException(this, "OcspCertIDIssuerId", BoErrorType.REQUIRED);
		// From here on, the attribute names passed to the exception start with a lower-case
		// letter. They differ from the entries in attributeNames.
		if (getOcspResp() == null)
			throw new LengthLimitException(this, "ocspResp", BoErrorType.REQUIRED);
		if (getOcspCertStatus() == null)
			throw new LengthLimitException(this, "ocspCertStatus", BoErrorType.REQUIRED);
		// The nextUpdate, producedAt, revocation time and revocation reason values are not checked
		// and may be null.
		if (getOcspThisUpdate() == null)
			throw new LengthLimitException(this, "ocspThisUpdate", BoErrorType.REQUIRED);
		if (getOcspSigAlgId() == null)
			throw new LengthLimitException(this, "ocspSigAlgId", BoErrorType.REQUIRED);
		if (getOcspHashAlgId() == null)
			throw new LengthLimitException(this, "ocspHashAlgId", BoErrorType.REQUIRED);
		if (getOcspCrtSigAlgId() == null)
			throw new LengthLimitException(this, "ocspCrtSigAlgId", BoErrorType.REQUIRED);
		if (getOcspCrtHashAlgId() == null)
			throw new LengthLimitException(this, "ocspCrtHashAlgId", BoErrorType.REQUIRED);
	}

	/**
	 * Get the certificate serial number.
	 * 
	 * @return		The certificate serial number.
	 */
	public String getCertSerialNumber()
	{
		return certSerialNumber;
	}

	/**
	 * Set the certificate serial number.
	 * 
	 * @param		The certificate serial number.
	 */
	public void setCertSerialNumber(String v)
	{
		certSerialNumber = v;
	}

	/**
	 * Get the issuer id.
	 * 
	 * @return		The issuer id.
	 */
	public Long getOcspCertIdIssuerId()
	{
		return ocspCertIdIssuerId;
	}

	/**
	 * Set the issuer id.
	 * 
	 * @param		The issuer id.
	 */
	public void setOcspCertIdIssuerId(Long v)
	{
		ocspCertIdIssuerId = v;
	}

	/**
	 * Get the original OCSP response.
	 * 
	 * @return		The original OCSP response.
	 */
	public byte[] getOcspResp()
	{
		return ocspResp;
	}

	/**
	 * Set the original OCSP response.
	 * 
	 * @param v		The original OCSP response.
	 */
	public void setOcspResp(byte[] v)
	{
		ocspResp = v;
	}

	/**
	 * Get the OCSP certificate status.
	 * 
	 * @return		The OCSP certificate status.
	 */
	public Long getOcspCertStatus()
	{
		return ocspCertStatus;
	}

	/**
	 * Set the OCSP certificate status.
	 * 
	 * @param		The OCSP certificate status.
	 */
	public void setOcspCertStatus(Long v)
	{
		ocspCertStatus = v;
	}

	/**
	 * Get the OCSP this update date.
	 * 
	 * @return		The OCSP this update date.
	 */
	public Date getOcspThisUpdate()
	{
		return ocspThisUpdate;
	}

	/**
	 * Set the OCSP this update date.
	 * 
	 * @param		The OCSP this update date.
	 */
	public void setOcspThisUpdate(Date v)
	{
		ocspThisUpdate = v;
	}

	/**
	 * Get the OCSP next update date.
	 * 
	 * @return		The OCSP next update date.
	 */
	public Date getOcspNextUpdate()
	{
		return ocspNextUpdate;
	}

	/**
	 * Set the OCSP next update date.
	 * 
	 * @param		The OCSP next update date.
	 */
	public void setOcspNextUpdate(Date v)
	{
		ocspNextUpdate = v;
	}

	/**
	 * Get the OCSP produced at date (optional).
	 * 
	 * @return		The OCSP produced at date (optional).
	 */
	public Date getOcspProducedAt()
	{
		return ocspProducedAt;
	}

	/**
	 * Set the OCSP produced at date (optional).
	 * 
	 * @param		The OCSP produced at date (optional).
	 */
	public void setOcspProducedAt(Date v)
	{
		ocspProducedAt = v;
	}

	/**
	 * Get the revocation time (optional).
	 * 
	 * @return		The revocation time (optional).
	 */
	public Date getOcspRevocationTime()
	{
		return ocspRevocationTime;
	}

	/**
	 * Set the revocation time.
	 * 
	 * @param		The revocation time (optional).
	 */
	public void setOcspRevocationTime(Date v)
	{
		ocspRevocationTime = v;
	}

	/**
	 * Get the OCSP signing algorithm id.
	 *  
	 * @return		The OCSP signing algorithm id.
	 */
	public Long getOcspSigAlgId()
	{
		return ocspSigAlgId;
	}

	/**
	 * Set the OCSP signing algorithm id.
	 * 
	 * @param		The OCSP signing algorithm id.
	 */
	public void setOcspSigAlgId(Long v)
	{
		ocspSigAlgId = v;
	}

	/**
	 * Get the OCSP hash algorithm id.
	 * 
	 * @return		The OCSP hash algorithm id.
	 */
	public Long getOcspHashAlgId()
	{
		return ocspHashAlgId;
	}

	/**
	 * Set the OCSP hash algorithm id.
	 * 
	 * @param		The OCSP hash algorithm id.
	 */
	public void setOcspHashAlgId(Long v)
	{
		ocspHashAlgId = v;
	}

	/**
	 * Get the client certificate signing algorithm id.
	 * 
	 * @return		The client certificate signing algorithm id.
	 */
	public Long getOcspCrtSigAlgId()
	{
		return ocspCrtSigAlgId;
	}

	/**
	 * Set the client certificate signing algorithm id.
	 * 
	 * @param		The client certificate signing algorithm id.
	 */
	public void setOcspCrtSigAlgId(Long v)
	{
		ocspCrtSigAlgId = v;
	}

	/**
	 * Get the client certificate hash algorithm id.
	 * 
	 * @return		The client certificate hash algorithm id.
	 */
	public Long getOcspCrtHashAlgId()
	{
		return ocspCrtHashAlgId;
	}

	/**
	 * Set the client certificate hash algorithm id.
	 * 
	 * @param		The client certificate hash algorithm id.
	 */
	public void setOcspCrtHashAlgId(Long v)
	{
		ocspCrtHashAlgId = v;
	}

	/**
	 * Get the revocation reason id (optional).
	 * 
	 * @return		The revocation reason id (optional).
	 */
	public Long getOcspRevocReason()
	{
		return ocspRevocReason;
	}

	/**
	 * Set the revocation reason id (optional).
	 * 
	 * @param		The revocation reason id (optional).
	 */
	public void setOcspRevocReason(Long v)
	{
		ocspRevocReason = v;
	}


}
