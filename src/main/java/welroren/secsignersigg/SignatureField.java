package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A signature form field (field type /Sig) of a PDF document.
 */
public class SignatureField extends ParsedFormField {

	/**
	 * The dictionary is read entirely by ParsedFormField; this type only marks the field as a
	 * signature field.
	 */
	public SignatureField(PdfDictionary dictionary) throws ParseException {
		super(dictionary);
	}
}
