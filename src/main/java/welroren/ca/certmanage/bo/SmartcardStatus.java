/*
 * Business object with the single attribute description and no fields of its own; it reports
 * isSingleKey as false.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

public class SmartcardStatus extends BusinessObject {

	private static final long serialVersionUID = 20230615001L;

	private static final String[] attributeNames = { "description" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

}
