package welroren.secsignid.saml;

import welroren.secsignersigg.BusinessObject;

/**
 * SAML Service desk/provider to LDAP directory corelation.
 * This object is used to realize a n:m relationsship between
 * SAML Service Providers and external LDAP authentication servers.
 * A SamlServiceProv can be linked to multiple ExtLdapDir objects.
 * 
 *
 */
public class SamlSpExtLdapDir extends BusinessObject {

	/**
	 * Fixed serial version keeps serialized instances readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 20210928001L;

	private Long samlServiceProvId;
	
	private Long extLdapDirId;

	/**
	 * Each pair of ids is one link of the n:m relation; the names match the fields and the shared
	 * array is returned as is.
	 */
	private static final String[] attributeNames = new String[]{
			"samlServiceProvId", "extLdapDirId"};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public void setSamlServiceProvId(Long samlServiceProvId) {
		this.samlServiceProvId = samlServiceProvId;
	}

	public Long getExtLdapDirId() {
		return extLdapDirId;
	}

	public void setExtLdapDirId(Long extLdapDirId) {
		this.extLdapDirId = extLdapDirId;
	}

	public Long getSamlServiceProvId() {
		return samlServiceProvId;
	}
}
