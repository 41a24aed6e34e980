/*
 * Describes a certificate status checking type whose one text, typeDescription, is reached as
 * Type, through setTypeDescription and through toString.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * certificate status checking type business object<br>
 *
 */
public class CertStatChkType extends BusinessObject {

	private static final long serialVersionUID = 100008L;

	protected String typeDescription;

	private static final String[] attributeNames = {
		"Description",
		"Type"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isSingleKey() {
		return false;
	}

	public void setTypeDescription(String description) {
		this.typeDescription = description;
	}

	@Override
	public String toString() {
		return typeDescription;
	}


	/**
	 * getType, setType, setTypeDescription and toString all share typeDescription, so toString
	 * returns null until one of the setters runs.
	 */
	public String getType() {
		return typeDescription;
	}

	public void setType(String typeDescription) {
		this.typeDescription = typeDescription;
	}
}
