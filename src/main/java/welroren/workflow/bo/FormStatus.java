/*
 * A form status lookup record whose only attribute is its description, with isSingleKey returning
 * false.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

public class FormStatus extends BusinessObject {

	private static final long serialVersionUID = 20221230001L;

	private static final String [] attributeNames = {
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}
}
