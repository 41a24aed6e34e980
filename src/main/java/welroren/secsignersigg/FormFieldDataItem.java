package welroren.secsignersigg;

import welroren.pdf.formfield.PDFFormFieldDataItem;

/**
 * The value of a form field of a workflow document, filled into the PDF form before signing.
 */
public class FormFieldDataItem extends PDFFormFieldDataItem {
	/**
	 * Fixed at 1; keep it while the serialized form stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	public FormFieldDataItem(String name, Object value) {
		super(name, value);
	}
}
