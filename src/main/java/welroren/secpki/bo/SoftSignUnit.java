/*
 * Carries one software signing unit: private key and certificate bytes, two passwords, holder and
 * owner e-mail, activity and seal flags, certificate validity dates, a download ticket and a
 * procedure name, scoped to an organisation and user. validate requires the encryption password
 * and three flags, and caps three strings at 255 characters. The encryption password can carry a
 * leading #encrMasterPwd# marker, which setEncrPasswordMaster adds and which isEncrMasterPwd and
 * getEncrPasswordDecrypted recognise and strip. setId keeps the base id and softSignUnitId equal,
 * and toString hides the passwords.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.HexUtil;
import welroren.secsignersigg.LengthLimitException;

public class SoftSignUnit extends BusinessObject
{
	private static final long serialVersionUID = 20240419001L;

	/**
	 * Key bytes. getKey/setKey and getSoftkey/setSoftkey both read and write this one field, and
	 * the array is kept as passed, without a copy.
	 */
	private byte[] key;
	private byte[] cert;
	private String encrPassword;
	private String authPassword;
	private String holder;
	private String certOwnerEmail;
	private Boolean active;
	private Date activationDate;
	private Date certValidNotAfter;
	private Boolean isSeal;
	private Boolean authPwdIsInitial;
	private Date authPwdDateChanged;
	private Date certValidNotBefore;
	private Long certProfileId;
	private Long orgId;
	private Long userIdId;
	/**
	 * Mirror of the base id, kept in step by setId. It does not appear in attributeNames.
	 */
	private Long softSignUnitId;
	private String downloadTicket;
	private Date dwnldTicketCreated;
	private String procedureName;

	/**
	 * Names in stored form. Several differ from the Java names in case or wording, for example
	 * softkey for key and Active for active.
	 */
	private static final String[] attributeNames =
	{
		"orgId",
		"userIdID",
		"CertOwnerEmail",
		"holder",
		"softkey",
		"cert",
		"authpassword",
		"encrpassword",
		"authPwdIsInitial",
		"authPwdDateChanged",
		"Active",
		"isSeal",
		"ActivationDate",
		"CertProfileId",
		"CertValidNotAfter",
		"CertValidNotBefore",
		"downloadTicket",
		"dwnldTicketCreated",
		"procedureName"
	};

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException
	{
		// Checks run in order and stop at the first failure. Null is the only condition tested on
		// the four required fields, so an empty encryption password passes.
		if(this.getEncrPassword() == null)
		{
			throw new LengthLimitException(this, "encrPassword", BoErrorType.REQUIRED);
		}

		if(this.getActive() == null)
		{
			throw new LengthLimitException(this, "Active" ,BoErrorType.REQUIRED );
		}

		if(this.getIsSeal() == null)
		{
			throw new LengthLimitException(this, "isSeal" ,BoErrorType.REQUIRED );
		}

		if(this.getAuthPwdIsInitial() == null)
		{
			throw new LengthLimitException(this, "authPwdIsInitial" ,BoErrorType.REQUIRED );
		}

		// Only CertOwnerEmail, downloadTicket and procedureName have a length cap. Holder and the
		// passwords are not measured here.
		String temp = getCertOwnerEmail();
		if((temp != null) && (temp.length() > 255))
		{
			throw new LengthLimitException(this, "CertOwnerEmail" ,BoErrorType.TOO_LONG );
		}

		temp = getDownloadTicket();
		if(null != temp && temp.length() > 255)
		{
			throw new LengthLimitException( this, "downloadTicket", BoErrorType.TOO_LONG );
		}

		temp = getProcedureName();
		if((temp != null) && (temp.length() > 255))
		{
			throw new LengthLimitException(this, "procedureName" ,BoErrorType.TOO_LONG );
		}
	}

	/**
	 * Returns the orgId.
	 *
	 * @return Long
	 */
	public Long getOrgId()
	{
		return orgId;
	}

	/**
	 * Sets the orgId.
	 *
	 * @param orgId
	 *            The orgId to set
	 */
	public void setOrgId( Long orgId )
	{
		this.orgId = orgId;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId( Long userIdId )
	{
		this.userIdId = userIdId;
	}


	public String getEncrPassword()
	{
		return encrPassword;
	}

	/**
	 * Returns the encrpassword with a leading '#encrMasterPwd#' marker
	 * removed, if the field is marked that way.
	 *
	 * @return String encrpassword without the marker.
	 */
	public String getEncrPasswordDecrypted()
	{
		// Strips exactly the marker's 15 characters, so the marker followed by 41 characters
		// returns those 41. When isEncrMasterPwd is false the field comes back unchanged, marker
		// included, and null stays null.
		return (isEncrMasterPwd() ? encrPassword.substring("#encrMasterPwd#".length()) : encrPassword);
	}

	public void setEncrPassword( String value )
	{
		encrPassword = value;
	}

	/**
	 * Sets the encrpassword field. If <code>encrMasterPwd</code> is set to
	 * true, the string '#encrMasterPwd#' is added before the passed value.
	 *
	 * @param value the value to be put into the field.
	 * @param encrMasterPwd If true, '#encrMasterPwd#' is put before the value.
	 * */
	public void setEncrPasswordMaster( String value, boolean encrMasterPwd )
	{
		// A null value with the flag set yields the marker followed by the text null, since string
		// concatenation turns null into "null".
		encrPassword = (encrMasterPwd ? "#encrMasterPwd#" + value : value);
	}

	/**
	 * Checks whether the encrpassword field is marked with '#encrMasterPwd#'.
	 *
	 * @return true if the field string starts with '#encrMasterPwd#' and is
	 *         longer than 55 characters.
	 */
	public boolean isEncrMasterPwd()
	{
		// The marker is 15 characters, so the length test demands at least 41 more characters
		// after it. A marked value of 55 characters or fewer is treated as unmarked.
		return encrPassword != null && encrPassword.startsWith("#encrMasterPwd#") && encrPassword.length() > 55;
	}

	public String getAuthPassword()
	{
		return authPassword;
	}

	public void setAuthPassword( String authpassword_ )
	{
		authPassword = authpassword_;
	}

	public String getHolder()
	{
		return holder;
	}

	public void setHolder( String holder_ )
	{
		this.holder = holder_;
	}

	public byte[] getKey()
	{
		return key;
	}

	public void setKey( byte[] value )
	{
		key = value;
	}

	/** The key under its stored name, "softkey". */
	public byte[] getSoftkey()
	{
		return key;
	}

	public void setSoftkey( byte[] value )
	{
		key = value;
	}

	public byte[] getCert()
	{
		return cert;
	}

	public void setCert( byte[] cert_ )
	{
		cert = cert_;
	}

	public void setCertProfileId(Long certProfileId_)
	{
		this.certProfileId = certProfileId_;
	}

	public Long getCertProfileId()
	{
		return certProfileId;
	}

	public Date getCertValidNotBefore()
	{
		return certValidNotBefore;
	}

	public void setCertValidNotBefore(Date time)
	{
		certValidNotBefore = time;
	}

	public void setActive(Boolean value)
	{
		active = value;
	}

	public Boolean getActive()
	{
		return active;
	}

	public void setIsSeal(Boolean value)
	{
		isSeal = value;
	}

	public Boolean getIsSeal()
	{
		return isSeal;
	}

	public void setAuthPwdIsInitial(Boolean value)
	{
		authPwdIsInitial = value;
	}

	public Boolean getAuthPwdIsInitial()
	{
		return authPwdIsInitial;
	}

	public void setAuthPwdDateChanged(Date value)
	{
		authPwdDateChanged = value;
	}

	public Date getAuthPwdDateChanged()
	{
		return authPwdDateChanged;
	}

	public Date getActivationDate()
	{
		return activationDate;
	}

	public void setActivationDate(Date value)
	{
		activationDate = value;
	}

	public Date getCertValidNotAfter()
	{
		return certValidNotAfter;
	}

	public void setCertValidNotAfter(Date value)
	{
		certValidNotAfter = value;
	}

	public String getCertOwnerEmail()
	{
		return certOwnerEmail;
	}

	public void setCertOwnerEmail(String certOwnerEmail) {
		this.certOwnerEmail = certOwnerEmail;
	}

	@Override
	public void setId(Long value)
	{
		// Setting the base id first and then softSignUnitId keeps both equal. Calling
		// setSoftSignUnitId directly does not change the base id.
		super.setId(value);
		this.setSoftSignUnitId(value);

	}

	public void setSoftSignUnitId(Long softSignUnitId_)
	{
		softSignUnitId = softSignUnitId_;
	}

	public Long getSoftSignUnitId()
	{
		return softSignUnitId;
	}

	public String getDownloadTicket()
	{
		return downloadTicket;
	}

	public void setDownloadTicket(String downloadTicket_)
	{
		downloadTicket = downloadTicket_;
	}

	public Date getDwnldTicketCreated()
	{
		return dwnldTicketCreated;
	}

	public void setDwnldTicketCreated(Date timestamp)
	{
		dwnldTicketCreated = timestamp;
	}

	public String getProcedureName()
	{
		return procedureName;
	}

	public void setProcedureName( String procedureName )
	{
		this.procedureName = procedureName;
	}

	/**
	 * Holder, seal flag, password-change state and owner e-mail are printed as they are, and dates
	 * print through Date.toString.
	 */
	@Override
	public String toString()
	{
		// The output shows only whether the passwords are set and the length of the key and certificate bytes.
		return "holder=" + holder +
			", key=" + (key == null ? "null" : "[" + key.length + " bytes]") +
			", cert=" + (cert == null ? "null" : "[" + cert.length + " bytes]") +
			", isSeal=" + isSeal +
			", encrPassword=" + (encrPassword == null ? "null" : "***") +
			", authPassword=" + (authPassword == null ? "null" : "***") +
			", authPwdIsInitial=" + authPwdIsInitial +
			", authPwdDateChanged=" + authPwdDateChanged +
			", cert owner e-mail=" + certOwnerEmail;
	}
}
