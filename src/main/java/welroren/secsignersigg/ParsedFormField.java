package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A form field of an existing PDF document (a field dictionary of the AcroForm). Field type,
 * flags and value are inherited from the parent fields when the field does not have them.
 */
public class ParsedFormField {

	/**
	 * The field dictionary.
	 */
	protected PdfDictionary dictionary;

	public ParsedFormField(PdfDictionary dictionary) throws ParseException {
		this.dictionary = dictionary;
	}

	/**
	 * Creates the field object that fits the field type: buttons, text fields, choice fields,
	 * signature fields or other fields.
	 */
	public static ParsedFormField create(PdfDictionary dictionary) throws ParseException {
		// The type is inherited, so a widget kid without FT takes its parent's type; a missing or
		// unknown type yields a plain ParsedFormField.
		String type = inheritedName(dictionary, "FT");
		if ("Btn".equals(type)) {
			return ButtonField.createButtonField(dictionary);
		}
		if ("Tx".equals(type)) {
			return new FormTextField(dictionary);
		}
		if ("Ch".equals(type)) {
			return new ChoiceFieldOptions(dictionary);
		}
		if ("Sig".equals(type)) {
			return new SignatureField(dictionary);
		}
		// Also reached when FT is missing on the field and all its ancestors.
		return new ParsedFormField(dictionary);
	}

	/**
	 * @return the class and the full name of the field, for messages
	 */
	public static String describe(ParsedFormField field) {
		return field.getClass().getSimpleName() + " \"" + field.getFullName() + "\"";
	}

	public PdfDictionary getDictionary() {
		return dictionary;
	}

	/**
	 * @return the partial names (T) of the field and its ancestors, joined by dots
	 */
	public String getFullName() {
		StringBuilder name = new StringBuilder();
		PdfDictionary dict = dictionary;
		try {
			while (null != dict) {
				String partial = PdfTextObject.stringOf(dict.resolveEntry("T"));
				if (null != partial) {
					// Walking from leaf to root, each name is put in front; for example "street",
					// then "address", gives "address.street". Ancestors without T add nothing.
					name.insert(0, name.length() > 0 ? partial + "." : partial);
				}
				dict = dict.getTyped("Parent", PdfDictionary.class);
			}
		} catch (ParseException e) {
			// After a read error, whatever part of the name was already collected is returned.
			Logger.logWarning("Cannot read the name of a form field: " + e.getMessage());
		}
		return name.toString();
	}

	/**
	 * @return the field type: Btn, Tx, Ch or Sig
	 */
	public String getFieldType() {
		try {
			return inheritedName(dictionary, "FT");
		} catch (ParseException e) {
			Logger.logWarning("Cannot read the type of form field " + getFullName() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return whether the field flags (Ff) hold the given bit, e.g. 4096 for a multiline text
	 */
	public boolean hasFlag(int flag) {
		return (getFlags() & flag) != 0;
	}

	/**
	 * @return whether any field flag is set
	 */
	public boolean hasFlags() {
		return getFlags() != 0;
	}

	/**
	 * @return the value (V) as text, a name without its slash, or null
	 */
	public String getValue() {
		try {
			return textOf(inherited(dictionary, "V"));
		} catch (ParseException e) {
			Logger.logWarning("Cannot read the value of form field " + getFullName() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return whether the field has a value that is not empty
	 */
	public boolean hasValue() {
		return StringUtil.isNotEmpty(getValue());
	}

	/**
	 * @return whether the field has a value or a default value (DV)
	 */
	public boolean hasAnyValue() {
		try {
			// If DV cannot be read, only V counts.
			return hasValue() || StringUtil.isNotEmpty(textOf(inherited(dictionary, "DV")));
		} catch (ParseException e) {
			return hasValue();
		}
	}

	/**
	 * @return the index of the page (P) that shows the field's widget
	 */
	public int getPageNumber() {
		return dictionary.getPageNumber();
	}

	/**
	 * @return the rectangle (Rect) of the field's widget, or null
	 */
	public PdfRectangle getLocation() {
		try {
			PdfArray rect = dictionary.getTyped("Rect", PdfArray.class);
			return null == rect ? null : PdfRectangle.fromArray(rect);
		} catch (ParseException e) {
			Logger.logWarning("Cannot read the rectangle of form field " + getFullName() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return the normal appearance (AP /N) of the widget, or null
	 */
	public PdfObjectBase getNormalAppearance() throws ParseException {
		PdfDictionary ap = dictionary.getTyped("AP", PdfDictionary.class);
		return null == ap ? null : ap.resolveEntry("N");
	}

	/**
	 * @return the normal appearance if it is a dictionary of appearance states, or null
	 */
	public PdfDictionary getNormalAppearanceDict() throws ParseException {
		PdfObjectBase n = getNormalAppearance();
		return n instanceof PdfDictionary ? (PdfDictionary) n : null;
	}

	/**
	 * Sets or clears the ReadOnly flag (bit 1 of Ff) of the field and writes the field.
	 */
	public void setReadOnly(PdfDocumentWriter writer, boolean readOnly) {
		int flags = getFlags();
		// Flags are read with inheritance but written to this dictionary, so the field gets its
		// own Ff that overrides the parent's; all other bits stay as they were.
		flags = readOnly ? flags | 1 : flags & ~1;
		dictionary.putEntry("Ff", new PdfInteger(flags));
		writer.createEntry((PdfObject) dictionary);
	}

	private final int getFlags() {
		try {
			PdfObjectBase ff = inherited(dictionary, "Ff");
			// A missing, unreadable or non-numeric Ff means no flags.
			return ff instanceof PdfNumber ? ((PdfNumber) ff).intValue() : 0;
		} catch (ParseException e) {
			Logger.logWarning("Cannot read the flags of form field " + getFullName() + ": " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Returns the entry of the dictionary or, if it has none, of its nearest ancestor.
	 */
	private static PdfObjectBase inherited(PdfDictionary dict, String key) throws ParseException {
		// The nearest dictionary that has the key wins; null means no ancestor has it.
		while (null != dict) {
			PdfObjectBase entry = dict.resolveEntry(key);
			if (null != entry) {
				return entry;
			}
			dict = dict.getTyped("Parent", PdfDictionary.class);
		}
		return null;
	}

	private static String inheritedName(PdfDictionary dict, String key) throws ParseException {
		return textOf(inherited(dict, key));
	}

	private static String textOf(PdfObjectBase object) {
		// Names are returned without their slash; all other objects go through stringOf.
		return object instanceof PdfName ? ((PdfName) object).getName() : PdfTextObject.stringOf(object);
	}
}
