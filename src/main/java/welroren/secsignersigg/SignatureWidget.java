/*
 * Form element whose annotation is a configured TextField. A non-null value becomes its mapping
 * name, and its text colour is set from the background colour.
 */
package welroren.secsignersigg;

public class SignatureWidget extends AbstractFormElement {

	private static final long serialVersionUID = 20230104001L;

	public SignatureWidget(String id, String qualifiedName, int pagenumber, PdfRectangle location) throws PdfException {
		super(id, qualifiedName, pagenumber, location);
	}

	@Override
	public FormField createAnnotation() {
		TextField field = (TextField) configure(new TextField());
		if (value != null) {
			field.setMappingName((String) value);
		}
		field.setTextColor(getBackgroundColor());
		field.setFont(getFont());
		return field;
	}

}
