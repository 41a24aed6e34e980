/*
 * Links one procurement pattern to one generic user group as an association record. The two ids
 * together form its key. The source side of the association is the pattern object and the target
 * side is the group object. getSource and getTarget hand back the held object references; they do
 * not fetch anything by id.
 */
package welroren.workflow.bo;

import welroren.bo.AccessAssociation;
import welroren.mobile.bo.GenericUserGroup;
import welroren.secsignersigg.BusinessObject;

/**
 * Mapping-table from procurement workflows to generic user groups
 *
 */
public class WflProcureGrps extends AccessAssociation {
	private static final long serialVersionUID = 20210921001L;
	private Long procurePttrnId;
	private WflProcurePttrn procurePttrn;
	private Long genericUserGroupId;
	private GenericUserGroup genericUserGroup;
	
	/**
	 * The order here is the same as in the composite key string returned by getIdName.
	 */
	private static final String[] attributeNames = {
			"wflProcurePttrnId",
			"genericUserGroupId",
		};
	
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	@Override
	public String getIdName() {
		// The two id attribute names are joined by a comma to form the key, so neither id alone
		// identifies a row.
		return "wflProcurePttrnId,genericUserGroupId";
	}
	

	@Override
	public BusinessObject getSource() {
		return getProcurePttrn();
	}

	@Override
	public BusinessObject getTarget() {
		return getGenericUserGroup();
	}

	
	/***  Data-handling *********************************************************/
		
	public void setProcurePttrnId(Long procurePttrnId) {
		this.procurePttrnId = procurePttrnId;
	}
	public WflProcurePttrn getProcurePttrn() {
		return procurePttrn;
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



	/**
	 * This pair and setProcurePttrnId write the same field; this spelling is the one used in the
	 * attribute list.
	 */
	public Long getWflProcurePttrnId() {
		return procurePttrnId;
	}

	public void setWflProcurePttrnId(Long procurePttrnId) {
		this.procurePttrnId = procurePttrnId;
	}
}
