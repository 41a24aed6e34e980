package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * generic active soft sign business object<br> 
 * see BusinessObject for a meaning of the fields and methods here<br>
 */
public class ActiveSoftSign extends BusinessObject {

	/**
	 * Bump this value whenever the serialized field layout changes, so instances serialized before
	 * the change are rejected.
	 */
	private static final long serialVersionUID = 20220223001L;

	private Long orgId;
	private Long rootSignUnit;
	private Long crlSignUnit;
	private Long trustListSignUnit;
	private Long ocspSignUnit;
	private Long timestampSignUnit;
	private Long certExportSignUnit;

	/**
	 * Returns false, so this object is not treated as having a single key.
	 */
	@Override
	public boolean isSingleKey() {
		return false;
	}

	/**
	 * name of the unique identifying attribute of this business object<br>
	 */
	@Override
	public String getIdName() {
		// The name given here differs in case from the "orgId" entry in attributeNames.
		return "OrgId";
	}

	/**
	 * Order and spelling are kept as they stand in this array, since defAttributes hands this
	 * array out.
	 */
	private static final String[] attributeNames = {
		"orgId", 
		"rootSignUnit",
		"crlSignUnit",
		"trustListSignUnit",
		"ocspSignUnit",
		"timestampSignUnit",
		"certExportSignUnit"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() {
		// nothing to check
	}

	/**
	 * There is no getOrgId here, so orgId can be set but is not read back through this class.
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/** {@summary Get ID of the sign unit used for signing root CA certificates.} **/
	public Long getRootSignUnit() {
		return rootSignUnit;
	}

	public void setRootSignUnit(Long rootSignUnit) {
		this.rootSignUnit = rootSignUnit;
	}

	/** {@summary Get ID of the sign unit used for signing CRLs.} **/
	public Long getCrlSignUnit() {
		return crlSignUnit;
	}

	public void setCrlSignUnit(Long crlSignUnit) {
		this.crlSignUnit = crlSignUnit;
	}

	/** {@summary Get ID of the sign unit used for signing the trust list.} **/
	public Long getTrustListSignUnit() {
		return trustListSignUnit;
	}

	public void setTrustListSignUnit(Long trustListSignUnit) {
		this.trustListSignUnit = trustListSignUnit;
	}

	/**
	 * The OCSP sign unit ID may be null when none is assigned.
	 */
	public Long getOcspSignUnit() {
		return ocspSignUnit;
	}

	public void setOcspSignUnit(Long ocspSignUnit) {
		this.ocspSignUnit = ocspSignUnit;
	}

	/** {@summary Get ID of the sign unit used for signing timestamps.} **/
	public Long getTimestampSignUnit() {
		return timestampSignUnit;
	}

	public void setTimestampSignUnit(Long timestampSignUnit) {
		this.timestampSignUnit = timestampSignUnit;
	}

	/** {@summary Get ID of the sign unit used for signing certificate exports.} **/
	public Long getCertExportSignUnit() {
		return certExportSignUnit;
	}

	public void setCertExportSignUnit(Long certExportSignUnit) {
		this.certExportSignUnit = certExportSignUnit;
	}

	

	public Long getOrgId() {
		return orgId;
	}
}
