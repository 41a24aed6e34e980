/*
 * Links a generic user group to its parent group, forming one edge of a group hierarchy. The two
 * ids form a composite key, and equals and hashCode compare only those ids. getSource gives the
 * child group object and getTarget the parent, as an access association. The key attribute is
 * named genericUserGrpId, which the getGenericUserGrpId and setGenericUserGrpId aliases serve from
 * the same field as getGenericUserGroupId.
 */
package welroren.mobile.bo;

import java.util.Objects;

import welroren.bo.AccessAssociation;
import welroren.secsignersigg.BusinessObject;

public class GenGrpHierarchy  extends AccessAssociation {

	private static final long serialVersionUID = 20230105001L;
	
	private Long genericUserGroupId;
	private Long parentGenUsrGrpId;

	private GenericUserGroup genericUserGroup;
	private GenericUserGroup parentGenericUserGroup;

	/**
	 * The first name uses the short spelling that the alias accessors below match, not the field
	 * name genericUserGroupId.
	 */
	private static final String[] attributeNames = new String[] {
			"genericUserGrpId", "parentGenUsrGrpId"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// Composite key: the two attribute names joined by a comma, child id first.
		return "genericUserGrpId,parentGenUsrGrpId";
	}

	@Override
	public BusinessObject getSource() {
		return getGenericUserGroup();
	}

	@Override
	public BusinessObject getTarget() {
		return getParentGenericUserGroup();
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public Long getParentGenUsrGrpId() {
		return parentGenUsrGrpId;
	}

	public void setParentGenUsrGrpId(Long parentGenUsrGrpId) {
		this.parentGenUsrGrpId = parentGenUsrGrpId;
	}

	public GenericUserGroup getGenericUserGroup() {
		return genericUserGroup;
	}
	
	public GenericUserGroup getParentGenericUserGroup() {
		return parentGenericUserGroup;
	}

	/**
	 * Uses only the two ids, so it agrees with equals; the loaded group objects do not count.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(genericUserGroupId, parentGenUsrGrpId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a GenGrpHierarchy with the same
		// ids.
		if (getClass() != obj.getClass())
			return false;
		GenGrpHierarchy other = (GenGrpHierarchy) obj;
		return Objects.equals(genericUserGroupId, other.genericUserGroupId)
				&& Objects.equals(parentGenUsrGrpId, other.parentGenUsrGrpId);
	}

	@Override
	public String toString() {
		// Renders the edge as child to parent, for example group 5 under group 2 prints "5 -> 2".
		return getGenericUserGroupId() + " -> " + getParentGenUsrGrpId();
	}
	

	public Long getGenericUserGrpId() {
		return genericUserGroupId;
	}

	public void setGenericUserGrpId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}
}
