/*
 * Record of a user name formerly used in an organization, with the date it was last used. The
 * organization id and the user name form the composite key. The object is declared non-single-key
 * and non-persistent.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class LicenceOldIds extends BusinessObject {
	private static final long serialVersionUID = 20220325001L;

	private Long orgId;
	private String userName;
	private Date dateLastUsed;
	
	private static final String[] attributeNames = new String[] {"orgId", "userName", "dateLastUsed"};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// Composite key, so the same user name may appear once per organization.
		return "orgId,userName";
	}

	public LicenceOldIds() {
		super();
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getDateLastUsed() {
		return dateLastUsed;
	}

	public void setDateLastUsed(Date dateLastUsed) {
		this.dateLastUsed = dateLastUsed;
	}

	public Long getOrgId() {
		return orgId;
	}
}
