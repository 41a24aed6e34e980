/*
 * Form element with a Boolean value that builds a checkbox annotation: the value's text becomes
 * the mapping name, the selected flag sets the checked state, and the export name doubles as
 * alternate name.
 */
package welroren.secsignersigg;

public class FlaggedFormField extends AbstractFormElement {
	private static final long serialVersionUID = 8259279075030988278L;

	private boolean selected = false;

	public FlaggedFormField(String exportName, Boolean value, int page, PdfRectangle box) throws PdfException {
		super(exportName, value, page, box);
	}

	@Override
	public FormField createAnnotation() {
		CheckBoxField field = new CheckBoxField();
		configure(field);
		// A null value makes toString throw a NullPointerException here.
		field.setMappingName(value.toString());
		field.setChecked(isSelected());
		field.setAlternateName(getExportName());
		return field;
	}

	public boolean isSelected() {
		return selected;
	}
}
