package welroren.secsignersigg;

import java.io.Serializable;

/**
 * A serializable, mutable pair of name and value strings. The no-argument constructor leaves both
 * null, and each can be replaced later through its setter.
 */
public class KeyValuePair implements Serializable {
	private static final long serialVersionUID = 100002L;

	private String name;
	private String value;

	public KeyValuePair() {
		super();
	}

	public KeyValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
