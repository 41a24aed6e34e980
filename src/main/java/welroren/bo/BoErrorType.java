/*
 * Error type entry with a description and an alert text. The validate methods of the other
 * business objects here pass its REQUIRED and TOO_LONG constants to LengthLimitException to tell a
 * missing value from an overlong one.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;

public class BoErrorType extends BusinessObject {

    private static final long serialVersionUID = 100010L;
    
    /**
     * The value 1 marks a missing required value, and TOO_LONG (2) marks a value over its length
     * limit.
     */
    public static final Long REQUIRED = 1L;
    
    public static final Long TOO_LONG = 2L;
    
	private static final String[] attributeNames = {
		"description",
		"alertText",
	};

    @Override
    public String[] defAttributes() { return attributeNames; }


	private String alertText;

	public String getAlertText() {
		return alertText;
	}

	public void setAlertText(String alertText) {
		this.alertText = alertText;
	}
}
