package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * business object representing a certificate configuration<br> 
 * see BusinessObject for a meaning of the fields and methods here<br>
 */
public class CertificateConf extends AuditedBusinessObject {

	private static final long serialVersionUID = 20230207001L;

	private Long orgId;
	private String orgShortNameLta;

	/**
	 * "dateChanged" and "modifiedBy" have no matching fields in this class.
	 */
	private static final String[] attributeNames = { 
		"orgId", "dateChanged", "modifiedBy","orgShortNameLTA"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * {@summary name of the unique identifying attribute of this business object}<br>
	 */
	@Override
	public String getIdName() {
		// The ID attribute is "OrgId", with a capital O, while the attribute list uses "orgId".
		return "OrgId";
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	/**
	 * This object is not persistent even though validate requires an organization ID.
	 */
	@Override
	public boolean isPersistent() {
		return false;
	}
	
	/**
         * {@summary Check if all required arguments are present.}
         **/
	@Override
	public void validate() throws LengthLimitException {
		if (getOrgId() == null) {
			throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
		}
	}

	/**
         * {@summary Set the organization ID.}
	 * @param orgId Organization ID
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

        /**
         * {@summary Get the organization ID.}
	 */
	public Long getOrgId() {
		return this.orgId;
	}

        /**
         * {@summary Set the operator short name for the LTA repository.}
	 */
	public void setOrgShortNameLta(String orgShortName) {
		this.orgShortNameLta = orgShortName;
	}

        /**
         * {@summary Get the operator short name for LTA repository.}
	 */
	public String getOrgShortNameLta() {
		return this.orgShortNameLta;
	}

}
