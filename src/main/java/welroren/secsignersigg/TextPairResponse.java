/*
 * Adds one name and one value string to SecPKIResponse, each with a getter and setter.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class TextPairResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100006L;

	/**
	 * Both start null and are set independently, so either may be present without the other.
	 */
	private String name;
	private String value;



	public TextPairResponse() {
		super();
	}

	public TextPairResponse(int e, String em) {
		super(e, em);
	}



	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
