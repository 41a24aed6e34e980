/*
 * Group type business object whose only declared attribute is the inherited description.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Represents a Group Type
 */

public class GenUserGroupType extends BusinessObject {

	private static final long serialVersionUID = 20240716001L;

	@Override
	public String[] defAttributes() {
		return new String[] {"description"};
	}

}
