package welroren.dave.bo;

import java.io.Serial;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Business object for one subject name attribute of a certificate. isPersistent returns false for
 * this class.
 */
public class UsrCrtNameAttr extends BusinessObject
{
	// -----------------------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------------------

	@Serial
	private static final long serialVersionUID = 20181025001L;	

    // ---------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------

	private String 	certSerialNumber;								// usr_crt_name_attr.cert_serial_number
	/**
	 * This value refers to the id of an OcspCertIDIssuer row.
	 */
	private Long	ocspCertIdIssuerId;								// usr_crt_name_attr.ocsp_cert_id_issuer_id
	private Long	nameTypeId;										// usr_crt_name_attr.name_type_id
	private String	oid;											// usr_crt_name_attr.oid
	private String	value;											// usr_crt_name_attr.value
	private transient UsrCrtNameAttr linkedAttr;

	/**
	 * Returns false, so instances of this class are not treated as persistent.
	 */
	@Override
	public boolean isPersistent()
	{
		return false;
	}

    // ----------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------

	private static final String[]	attributeNames = 
	{
		"CertSerialNumber",
		"OcspCertIDIssuerId",
		"NameTypeId",
		"Oid",
		"Value"
	};

	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException
	{
		// The serial number is optional. Only its length is checked, and only when it is set.
		String v1 = getCertSerialNumber();
		if (v1 != null )
		{
			// The serial number string may be at most 255 characters.
			if (v1.length() > 255)
				throw new LengthLimitException(this, "CertSerialNumber", BoErrorType.TOO_LONG);
		}
		
		if (getOcspCertIdIssuerId() == null)
			throw new LengthLimitException(this, "OcspCertIDIssuerId", BoErrorType.REQUIRED);
			
		// The name type, oid and value are required.
		if (getNameTypeId() == null)
			throw new LengthLimitException(this, "NameTypeId", BoErrorType.REQUIRED);
		String v3 = getOid();
		if (v3 == null)
			throw new LengthLimitException(this, "Oid", BoErrorType.REQUIRED);
		if (v3.length() > 255)
			throw new LengthLimitException(this, "Oid", BoErrorType.TOO_LONG);
		String v4 = getValue();
		if (v4 == null)
			throw new LengthLimitException(this, "Value", BoErrorType.REQUIRED);
		// The value may be up to 4000 characters. The oid is limited to 255 characters.
		if (v4.length() > 4000)
			throw new LengthLimitException(this, "Value", BoErrorType.TOO_LONG);
	}

	/**
	 * Get the serial number of the client certificate (optional).
	 * 
	 * @return 		The serial number of the client certificate (optional).
	 */
	public String getCertSerialNumber()
	{
		return certSerialNumber;
	}

	/**
	 * Set the serial number of the client certificate (optional).
	 * 
	 * @param v		The serial number of the client certificate (optional).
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
	 * @param v		The issuer id.
	 */
	public void setOcspCertIdIssuerId(Long v)
	{
		ocspCertIdIssuerId = v;
	}

	/**
	 * Get the type of the subject name attribute.
	 * 
	 * @return		The type of the subject name attribute.
	 */
	public Long getNameTypeId()
	{
		return nameTypeId;
	}

	/**
	 * Set the type of the subject name attribute.
	 * 
	 * @param v		The type of the subject name attribute.
	 */
	public void setNameTypeId(Long v)
	{
		nameTypeId = v;
	}

	/**
	 * Get the oid of the subject name attribute.
	 * 
	 * @return		The oid of the subject name attribute.
	 */
	public String getOid()
	{
		return oid;
	}

	/**
	 * Set the oid of the subject name attribute.
	 * 
	 * @param v		The oid of the subject name attribute.
	 */
	public void setOid(String v)
	{
		oid = v;
	}

	/**
	 * Get the value of the subject name attribute.
	 * 
	 * @return		The value of the subject name attribute.
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Set the value of the subject name attribute.
	 * 
	 * @param v		The value of the subject name attribute.
	 */
	public void setValue(String v)
	{
		value = v;
	}

	/**
	 * Sets the name attribute that a search joins with this one.
	 * 
	 * @param linked	The joined name attribute.
	 */
	public void setLinkedAttr(UsrCrtNameAttr linked)
	{
		linkedAttr = linked;
	}

	/**
	 * Takes the query values of a template: its OID, where an empty OID asks for every OID.
	 * 
	 * @param template	The attribute whose OID is looked for.
	 */
	public void setTemplate(UsrCrtNameAttr template)
	{
		if (template.getOid() != null && !template.getOid().isEmpty())
			setOid(template.getOid());
	}

}
