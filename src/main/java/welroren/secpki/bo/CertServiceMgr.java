package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Certificate Service Manager business object
 */
public class CertServiceMgr extends BusinessObject {

	private static final long serialVersionUID = 20210422001L;

	private Long orgId;
	private Long certSrvMgrTypeId;
	private Boolean active;
	private String url;
	private Long signUnitId;
	private String certProductName;
	private String subjRevocationPwd;
	private String thirdPartyRevocPwd;
	/** The sign unit of signUnitId, when the DAO has read it; no attribute. */
	private transient SoftSignUnit signUnit;

	/**
	 * The two revocation passwords are stored as plain attributes next to the other fields.
	 */
	private static final String[] attributeNames = {
		"OrgId",
		"CertSrvMgrTypeId",
		"Active",
		"Url",
		"SignUnitId",
		"CertProductName",
		"SubjRevocationPwd",
		"ThirdPartyRevocPwd"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException {
		// Every field is required. The four string fields are also limited to 255 characters.
		if (getOrgId() == null) {
			throw new LengthLimitException(this, "OrgId",
					BoErrorType.REQUIRED);
		}
		if (getCertSrvMgrTypeId() == null) {
			throw new LengthLimitException(this, "CertSrvMgrTypeId",
					BoErrorType.REQUIRED);
		}
		if (getActive() == null) {
			throw new LengthLimitException(this, "Active",
					BoErrorType.REQUIRED);
		}

		String tmp = getUrl();
		if (tmp == null) {
			throw new LengthLimitException(this, "Url",
					BoErrorType.REQUIRED);
		}
		if (tmp.length() > 255) {
			throw new LengthLimitException(this, "Url",
					BoErrorType.TOO_LONG);
		}

		if (getSignUnitId() == null) {
			throw new LengthLimitException(this, "SignUnitId",
					BoErrorType.REQUIRED);
		}

		tmp = getCertProductName();
		if (tmp == null) {
			// The error reports the field as "certProductName", with a lowercase c, unlike the
			// other field names.
			throw new LengthLimitException(this, "certProductName",
					BoErrorType.REQUIRED);
		}
		if (tmp.length() > 255) {
			throw new LengthLimitException(this, "certProductName",
					BoErrorType.TOO_LONG);
		}
		
		tmp = getSubjRevocationPwd();
		if (tmp == null) {
			throw new LengthLimitException(this, "SubjRevocationPwd",
					BoErrorType.REQUIRED);
		}
		if (tmp.length() > 255) {
			throw new LengthLimitException(this, "SubjRevocationPwd",
					BoErrorType.TOO_LONG);
		}

		tmp = getThirdPartyRevocPwd();
		if (tmp == null) {
			throw new LengthLimitException(this, "ThirdPartyRevocPwd",
					BoErrorType.REQUIRED);
		}
		if (tmp.length() > 255) {
			throw new LengthLimitException(this, "ThirdPartyRevocPwd",
					BoErrorType.TOO_LONG);
		}		
	}

	/* Setters */

	/**
	 * {@summary Set ID of the assigned organization.}
	 * @param id ID of the assigned organization 
	 */
	public void setOrgId(Long id) {
		this.orgId = id;
	}

	/**
	 * {@summary Set ID of the assigned certificate service manager type.}
	 * @param id ID of the assigned certificate service manager type
	 */
	public void setCertSrvMgrTypeId(Long id) {
		this.certSrvMgrTypeId = id;
	}

	/**
	 * {@summary Set the active flag.}
	 * @param activeFlag Active flag
	 */
	public void setActive(Boolean activeFlag) {
		this.active = activeFlag;
	}

	/**
	 * {@summary Set URL of the certificate manager.}
	 * @param url URL of the certificate manager
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * {@summary Set ID of the assigned signing unit.}
	 * @param id ID of the assigned signing unit
	 */
	public void setSignUnitId(Long id) {
		this.signUnitId = id;
	}

	/**
	 * {@summary Set the name of a certificate product.}
	 * @param certProductName Name of a certificate product
	 */
	public void setCertProductName(String certProductName) {
		this.certProductName = certProductName;
	}

	/**
	 * {@summary Set revocation password for the certificate holder.}
	 * @param pass Revocation password for the certificate holder
	 */
	public void setSubjRevocationPwd(String pass) {
		this.subjRevocationPwd = pass;
	}

	/**
	 * {@summary Set revocation password for third parties.}
	 * @param pass Revocation password for third parties
	 */
	public void setThirdPartyRevocPwd(String pass) {
		this.thirdPartyRevocPwd = pass;
	}

	
	/* Getters */
	
	/**
	 * {@summary Get ID of the assigned organization.} 
	 * @return ID of the assigned organization 
	 */
	public Long getOrgId() {
		return this.orgId;
	}
	
	/**
	 * {@summary Get ID of the assigned certificate service manager type.}
	 * @return ID of the assigned certificate service manager type 
	 */
	public Long getCertSrvMgrTypeId() {
		return this.certSrvMgrTypeId;
	}
	
	/**
	 * {@summary Get whether the certificate service manager is active or not.}
	 * @return Active flag
	 */
	public Boolean getActive() {
		return this.active;
	}

	/**
	 * {@summary Get URL of the certificate manager.}
	 * @return URL of the certificate manager
	 */
	public String getUrl() {
		return this.url;
	}
	
	/**
	 * {@summary Get ID of the assigned signing unit.}
	 * @return ID of the assigned signing unit 
	 */
	public Long getSignUnitId() {
		return this.signUnitId;
	}

	/**
	 * {@summary Get the name of the certificate product.}
	 * @return Name of the certificate product
	 */
	public String getCertProductName() {
		return this.certProductName;
	}

	/**
	 * {@summary Get revocation password for the certificate holder.}
	 * @return Revocation password for the certificate holder 
	 */
	public String getSubjRevocationPwd() {
		return this.subjRevocationPwd;
	}

	/**
	 * {@summary Get revocation password for the third parties.}
	 * @return password for the third parties
	 */
	public String getThirdPartyRevocPwd() {
		return this.thirdPartyRevocPwd;
	}

	/** The type of a manager is its certificate service manager type. */
	@Override
	public Long getTypeId() {
		return getCertSrvMgrTypeId();
	}

	@Override
	public void setTypeId(Long typeId) {
		setCertSrvMgrTypeId(typeId);
	}

	/** The revocation password of the subject, a random secret of the manager. */
	public void setLoginCertSerial(String pass) {
		setSubjRevocationPwd(pass);
	}

	/** The revocation password of third parties, a random secret of the manager. */
	public void setPuk(String pass) {
		setThirdPartyRevocPwd(pass);
	}

	public void setErrorParams(String[] attributes) {
		setUpdateNullAttributes(attributes);
	}

	public SoftSignUnit getSignUnit() {
		return this.signUnit;
	}

	public void setSignUnit(SoftSignUnit signUnit) {
		this.signUnit = signUnit;
	}

	
}
