/*
 * A serializable, mutable wrapper around one String, which stays null after construction until
 * setValue stores a value.
 */
package welroren.secsignersigg;

import java.io.Serializable;

public class StringHolder implements Serializable {
	private static final long serialVersionUID = 100010L;
	
	private String value;

	public StringHolder() {
		super();
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
