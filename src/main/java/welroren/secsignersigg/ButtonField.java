package welroren.secsignersigg;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * {@link ParsedFormField} implementation for buttons.
 * Buttons are either simple pushbuttons, checkboxes or radio buttons.
 * 
 */
public class ButtonField extends ParsedFormField {
	/**
	 * Lookups lower-case the input first, so these sets must hold lower-case entries only; "Off"
	 * and "OFF" both match "off".
	 */
	private static final Set<String> falseValues = Stream.of("no", "nein", "off", "false", "0").collect(Collectors.toCollection(HashSet::new));
	private static final Set<String> trueValues = Stream.of("yes", "ja", "on", "true", "1").collect(Collectors.toCollection(HashSet::new));

	/**
	 * Returns whether the input string represents an on state.
	 * 
	 * @param value The string to check.
	 * @return Whether the string is one of the known on values.
	 */
	public static boolean getStringValue(String value) {
		// A null value is neither on nor off here, so callers get false from both checks.
		if (value == null)
			return false;
		
		return trueValues.contains(value.toLowerCase());
	}
	

	/**
	 * Returns whether the string is one of the known off values, ignoring case; null gives false.
	 */
	public static boolean isOffState(String value) {
		if (value == null)
			return false;
		
		return falseValues.contains(value.toLowerCase());
	}
	
	/**
	 * Constructs a new {@link ButtonField}.
	 * 
	 * @param dict The dictionary of the field.
	 * @throws ParseException 
	 */
	public static ButtonField createButtonField(PdfDictionary dict) throws ParseException {
		ButtonField field = new ButtonField(dict);
		
		ButtonField parent = null;
		
		PdfDictionary parentDict;
		if ((parentDict = dict.getTyped("Parent", PdfDictionary.class)) != null) {
			parent = new ButtonField(parentDict);
		}
		
		// Radio button
		boolean isRadio = (parent != null) && (parent.buildFullName() || !parent.hasFlags());
		// The radio-item path is taken only when the kid has no FT entry of its own and so relies
		// on the parent's type.
		if (isRadio && !field.getDictionary().hasEntry("FT")) {
			// Radio button with implied field type
			return new RadioItem(dict);
		}
		
		boolean kidsEntry = field.dictionary.hasEntry("Kids");
		// Checkbox
		if (!field.buildFullName() && (field.hasFlags() || !kidsEntry)) {
			if (field.isPushButton())
				return field;
			else 
				return new CheckBoxFieldValueSetter(field);
		}

		return new RadioButton(field);
	}

	/**
	 * Constructs a new {@link ButtonField}.
	 * 
	 * @param dict The dictionary of the field.
	 * @throws ParseException 
	 */
	protected ButtonField(PdfDictionary dict) throws ParseException {
		super(dict);
	}

	// Radio flag
	public boolean buildFullName() {
		// Bit 16 of the field flags (value 32768) marks a radio button.
		return hasFlag(32768);
	}
	
	// Pushbutton flag
	public boolean isPushButton() {
		// Bit 17 of the field flags (value 65536) marks a pushbutton.
		return hasFlag(65536);		
	}

	/**
	 * @return Whether this button is a checkbox.
	 */
	public boolean isCheckBox() {
		return !isPushButton() && !buildFullName();
	}
	
	public String getButtonType() {
		if (this.buildFullName())
			return "RadioButton";
		if (this.isPushButton())
			return "PushButton";

		return "Checkbox";
	}

	/**
	 * Null and off values both give FALSE; any value outside both known sets throws, with the
	 * dictionary offset as the error position.
	 */
	public Boolean getStateValue() throws ParseException {
		String value = super.getValue();
		if (value == null)
			return Boolean.FALSE;
		if (isOffState(value))
			return Boolean.FALSE;
		if (getStringValue(value))
			return Boolean.TRUE;
		
		throw new ParseException("Value " + value + " is neither On state nor Off state", dictionary.getObjectNumber());
	}
	
	public boolean hasOnOffValue() {
		// A missing value counts as having no on/off value, unlike getStateValue, which maps it to
		// FALSE.
		String value = super.getValue();
		if (value == null)
			return false;
		return isOffState(value) || getStringValue(value);
	}
}
