package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A radio button group field; its kids are the {@link RadioItem} widgets.
 */
public class RadioButton extends ButtonField {

	public RadioButton(ButtonField field) throws ParseException {
		// Only the dictionary of the given field is taken over; the field object itself is not
		// kept.
		super(field.getDictionary());
	}
}
