/*
 * Business object carrying the name of one trusted CA URL type, with "type" as the only attribute
 * name defAttributes reports.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

public class TrustedCAURLType  extends BusinessObject {
	
	private static final long serialVersionUID = 100005;
	
	private static final String[] attributeNames = { "type" };

	@Override
	public String[] defAttributes() {
			return attributeNames;
	}


	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
