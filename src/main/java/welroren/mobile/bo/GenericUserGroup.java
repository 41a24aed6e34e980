/*
 * Describes a generic user group in an organization, with a name, a reference id and a group type
 * id. validate enforces the required fields. isTypeOne and isTypeTwo test the type id. The group's
 * own id comes from the inherited getId, which getGenericUserGroupId exposes.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class GenericUserGroup extends BusinessObject {
	private static final long serialVersionUID = 20210507001L;

	private static final String[] attributeNames = new String[] { "orgId", "name", "referenceId", "genUserGroupTypeId"};

	private Long orgId;
	private Long referenceId;
	private Long genUserGroupTypeId;
	
	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	/**
	 * Returns the inherited id rather than a field of its own.
	 */
	public Long getGenericUserGroupId() {
		return getId();
	}
	
	@Override
	public String getIdName() {
		return "GenericUserGroupId";
	}
	
	public Long getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Long referenceId) {
		this.referenceId = referenceId;
	}

	public Long getGenUserGroupTypeId() {
		return genUserGroupTypeId;
	}

	public void setGenUserGroupTypeId(Long genUserGroupTypeId) {
		this.genUserGroupTypeId = genUserGroupTypeId;
	}

	@Override
	public void validate() throws LengthLimitException {
		String name = getName();
		if (name == null)
			throw new LengthLimitException(this, "Name", BoErrorType.REQUIRED);
		if (name.length() > 255)
			throw new LengthLimitException(this, "Name", BoErrorType.TOO_LONG);
		if (getReferenceId() == null)
			throw new LengthLimitException(this, "referenceId", BoErrorType.REQUIRED);
		if (getGenUserGroupTypeId() == null)
			throw new LengthLimitException(this, "genUserGroupTypeId", BoErrorType.REQUIRED);
	}

	/**
	 * Unboxes the type id, so a group whose genUserGroupTypeId is null throws NullPointerException
	 * here and in isTypeOne.
	 */
	public boolean isTypeTwo() {
		return (2 == genUserGroupTypeId.intValue());
	}

	public boolean isTypeOne() {
		return (1 == genUserGroupTypeId.intValue());
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** The type of a generic user group is its genUserGroupTypeId, as the group's REST answer names it. */
	@Override
	public Long getTypeId() {
		return genUserGroupTypeId;
	}

}
