/*
 * Business object linking an organisation id, a trusted CA id and a certificate status check type
 * id, and validate requires all three. Its id name joins OrgId and TrustedCAId, which leaves the
 * check type id as a non-key value. isPersistent returns false.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OrgCACheckConf extends BusinessObject {

	private static final long serialVersionUID = 100004L;
	private Long orgId;
	private Long certStatChkTypeId;
	private Long trustedCaId;
	
	public OrgCACheckConf() {
		super();
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Attribute names are capitalised here, while the fields and accessors use orgId,
	 * certStatChkTypeId and trustedCaId.
	 */
	private static final String[]attributeNames = { 
		"OrgId",
		"CertStatChkTypeId",
		"TrustedCAId"
	};
	
	@Override
	public String getIdName() {
		return "OrgId,TrustedCAId";
	}

	@Override
	public void validate() throws LengthLimitException {
		// The checks run in attribute order and stop at the first null. An object missing both
		// OrgId and TrustedCAId reports only OrgId.
		if (getOrgId() == null)
			throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
		if (getCertStatChkTypeId() == null)
			throw new LengthLimitException(this, "CertStatChkTypeId", BoErrorType.REQUIRED);
		if (getTrustedCaId() == null)
			throw new LengthLimitException(this, "TrustedCAId", BoErrorType.REQUIRED);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCertStatChkTypeId() {
		return certStatChkTypeId;
	}

	public void setCertStatChkTypeId(Long certStatChkTypeId) {
		this.certStatChkTypeId = certStatChkTypeId;
	}

	public Long getTrustedCaId() {
		return trustedCaId;
	}

	public void setTrustedCaId(Long trustedCaId) {
		this.trustedCaId = trustedCaId;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}
}
