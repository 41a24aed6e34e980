package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Map;
import java.util.Set;

/**
 * A checkbox in a PDF document.
 * 
 */
public class CheckBoxFieldValueSetter extends ButtonField {
	
	/**
	 * Constructs a new checkbox.
	 * 
	 * @param field The {@link ButtonField} representing this checkbox.
	 * @throws ParseException 
	 */
	public CheckBoxFieldValueSetter(ButtonField field) throws ParseException {
		super(field.getDictionary());
		
		// Rejects pushbuttons and radio buttons, because only a checkbox can have its state set by
		// setValue.
		if (!field.isCheckBox())
			throw new ParseException("Field cannot parsed as a checkbox.", 0);
	}
	
	/**
	 * Sets the value of this button.
	 * 
	 * @param writer The writer to write the field changes.
	 * @param isChecked Whether it should be checked or not.
	 * @throws ParseException 
	 */
	public void setValue(PdfDocumentWriter writer, boolean isChecked) throws ParseException {
		if (!this.isCheckBox()) {
			Logger.logWarning("Cannot set value for form field because it's not an field \"" + this.getFullName() + "\" is not a checkbox.");
			return;
		}
		
		PdfDictionary normalAppearanceDict = this.getNormalAppearanceDict();
		if (normalAppearanceDict == null) {
			Logger.logWarning("Cannot set value for form field because AP/N dictionary was not found for field " + this.getFullName());
			return;
		}
		
		Map states = normalAppearanceDict.getEntries();
		
		String selectedState = null;
		// The chosen state must be an appearance name in AP/N, so V and AS always point at a state
		// that can be drawn.
		for (String state : (Set<String>) states.keySet()) {
			boolean isOffState = isOffState(state);
			// Off wins when a name could match both sets, so a name never counts as both on and
			// off.
			boolean isOnState = !isOffState && getStringValue(state);

			if ((isOffState && !isChecked) || (isOnState && isChecked)) {				
				selectedState = state;
				break;
			}
		}
		
		// If AP/N has no name from the known on/off sets, the field is left unchanged.
		if (selectedState == null) {
			Logger.logWarning("Cannot set value for form field because no state in AP/N dictionary was found for field " + this.getFullName());
			return;
		}
		
		// V and AS are set to the same name so the stored value and the shown appearance agree.
		dictionary.putEntry("V", new PdfName("/" + selectedState));
		dictionary.putEntry("AS", new PdfName("/" + selectedState));
		
		writer.createEntry((PdfObject) dictionary);		
	}
}
