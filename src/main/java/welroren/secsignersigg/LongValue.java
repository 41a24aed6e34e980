/*
 * Serializable holder for a single nullable Long, read and written through a getter and setter.
 */
package welroren.secsignersigg;

import java.io.Serializable;

public class LongValue implements Serializable {
	/**
	 * id for serialization
	 */
	private static final long serialVersionUID = 100010;

	private Long value;

	/**
	 * @return the value
	 */
	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}
}
