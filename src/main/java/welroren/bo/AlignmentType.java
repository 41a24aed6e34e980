/*
 * Lookup entry for an alignment type with a description. Its id is kept in the base class id and
 * exposed as alignmentTypeId, which getIdName also returns. It reports itself as neither
 * persistent nor single-keyed.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;

public class AlignmentType extends BusinessObject {
	
	private static final long serialVersionUID = 20231102001L;

	private static final String[] attributeNames = {
			"alignmentTypeId",
			"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

    @Override
    public boolean isPersistent() {
		return false;
	}
    
	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public String getIdName() {
		return "alignmentTypeId";
	}

	public Long getAlignmentTypeId() {
		// Reads the base id, so setId and setAlignmentTypeId change the same value.
		return getId();
	}

	public void setAlignmentTypeId(Long alignmentTypeId) {
		setId(alignmentTypeId);
	}
}
