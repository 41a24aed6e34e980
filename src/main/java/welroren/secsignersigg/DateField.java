package welroren.secsignersigg;

import java.util.Date;

/**
 * Represents a date entry field in a form. The value is a Java {@link Date} object and is
 * converted to a PDF date string for the created field.
 *
 */
public class DateField extends AbstractFormElement {
	/**
	 * Revision number for saving the state of instances.
	 */
	private static final long serialVersionUID = -1150162504700868511L;

	@Override
	public FormField createAnnotation() {
		PlainFormField f = (PlainFormField)configure(new PlainFormField());
		if (value != null)
			f.setMappingName(DateUtils.formatPdfDate((Date)value));
		// The text color is set from the background color getter.
		f.setTextColor(getBackgroundColor());
		f.setFont(getFont());
		return f;
	}
}
