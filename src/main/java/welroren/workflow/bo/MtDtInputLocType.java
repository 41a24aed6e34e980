/*
 * Holds one input location name; validate requires it and rejects values longer than 255
 * characters.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class MtDtInputLocType extends BusinessObject {

	private static final long serialVersionUID = 20231001001L;

	private String inputLocation;

	private static final String[] attributeNames = {"inputLocation"};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public void validate() throws LengthLimitException {
		String value = getInputLocation();
		if (value == null) {
			// Only null is an error, so an empty string passes.
			throw new LengthLimitException(this, "inputLocation", BoErrorType.REQUIRED);
		} else if (value.length() > 255) {
			// This TOO_LONG error is raised without the limit value, unlike the
			// one-argument-longer form used elsewhere.
			throw new LengthLimitException(this, "inputLocation", BoErrorType.TOO_LONG);
		}
	}

	public String getInputLocation() {
		return inputLocation;
	}

	public void setInputLocation(String inputLocation) {
		this.inputLocation = inputLocation;
	}
}
