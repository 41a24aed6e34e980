package welroren.pdf.formfield;

import java.io.Serializable;

/**
 * The value to be filled into a PDF form field before the document is signed: a String for a
 * text or choice field, a Boolean for a check box.
 */
public class PDFFormFieldDataItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The full name of the form field. */
	private final String name;
	/**
	 * String and Boolean are both Serializable, which the item needs to be serialized with its
	 * value.
	 */
	private final Object value;

	public PDFFormFieldDataItem(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
