package welroren.secsignersigg;

import java.awt.Color;
import java.io.Serializable;

/**
 * A form field to be added to a PDF document: its name, its value and where it is placed. The
 * subclasses create the form field that draws it.
 */
public abstract class AbstractFormElement implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The value of the field, e.g. a Boolean for a check box or the text of a text field. */
	protected Object value;

	private String exportName;
	private int pageNumber;
	private PdfRectangle location;
	/** The width of the border of the form field, <code>null</code> for the form field's default. */
	private Integer borderWidth;

	protected AbstractFormElement() {
	}

	protected AbstractFormElement(String exportName, Object value, int pageNumber, PdfRectangle location) {
		this.exportName = exportName;
		this.value = value;
		this.pageNumber = pageNumber;
		this.location = location;
	}

	/**
	 * @return the form field that draws this element
	 */
	public abstract FormField createAnnotation();

	/**
	 * Gives the form field the name of this element.
	 */
	protected FormField configure(FormField field) {
		// The title is always set, also when the export name is null.
		field.setTitle(exportName);
		// Without setBorderWidth the form field keeps its own border width.
		if (borderWidth != null) {
			field.setBorderWidth(borderWidth.intValue());
		}
		return field;
	}

	public String getExportName() {
		return exportName;
	}

	public void setExportName(String exportName) {
		this.exportName = exportName;
	}

	public void setBorderWidth(int borderWidth) {
		// Once set, the width cannot go back to null through this class.
		this.borderWidth = Integer.valueOf(borderWidth);
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public PdfRectangle getLocation() {
		return location;
	}

	/**
	 * @return null: the element sets no color, so the form field's default applies
	 */
	public Color getBackgroundColor() {
		return null;
	}

	/**
	 * @return null: the element sets no font, so the form field's default applies
	 */
	public PdfFontFactory.StandardFontType getFont() {
		return null;
	}
}
