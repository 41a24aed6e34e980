package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class PermalinkConfItem extends BusinessObject {

	private static final long serialVersionUID = 20241002001L;

	private Long permalinkConfId;

	private static final String[] attributeNames = new String[] {
		"permalinkConfId", "columnName", "columnIndex", "columnAlias",
		"mandatoryColumn" };

	@Override
	public String getIdName() {
		// The key is the configuration id plus the column name, and the item is not persisted
		// itself.
		return "permalinkConfId,columnName";
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public void setPermalinkConfId(Long permalinkConfId) {
		this.permalinkConfId = permalinkConfId;
	}

}
