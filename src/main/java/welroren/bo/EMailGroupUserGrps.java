/*
 * Links one e-mail group to one generic user group as an access association. The ids and the
 * linked objects are kept in separate fields. getSource and getTarget return the objects, with the
 * e-mail group as source and the user group as target.
 */
package welroren.bo;

import welroren.mobile.bo.GenericUserGroup;
import welroren.secsignersigg.BusinessObject;

public class EMailGroupUserGrps extends AccessAssociation {
	
	private static final long serialVersionUID = 20210921001L;
	
	private Long eMailGroupId;
	private EMailGroup eMailGroup;
	private Long genericUserGroupId;
	private GenericUserGroup genericUserGroup;
	private static final String[] attributeNames = 
	     { "eMailGroupId", "genericUserGroupId"};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	// composite key of both association ends
	@Override
	public String getIdName() {
		return "eMailGroupId,genericUserGroupId";
	}

	/**
	 * Returns the object field, which is held apart from eMailGroupId, so it can be null while the
	 * id is set.
	 */
	@Override
	public BusinessObject getSource() {
		return getEMailGroup();
	}

	@Override
	public BusinessObject getTarget() {
		return getGenericUserGroup();
	}


	public void setEMailGroupId(Long eMailGroupId) {
		this.eMailGroupId = eMailGroupId;
	}

	public EMailGroup getEMailGroup() {
		return eMailGroup;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public GenericUserGroup getGenericUserGroup() {
		return genericUserGroup;
	}

	public Long getEMailGroupId() {
		return eMailGroupId;
	}
}
