package welroren.secsignersigg;

import java.text.ParseException;

/**
 * One widget of a radio button group: a kid of the group's field without a field type of its
 * own. Checking it sets the group's value to the widget's on state.
 */
public class RadioItem extends ButtonField {

	public RadioItem(PdfDictionary dict) throws ParseException {
		super(dict);
	}

	/**
	 * Checks or unchecks this widget: its appearance state (AS) and the group's value (V) become
	 * its on state or Off.
	 *
	 * @param writer the writer of the changed objects
	 * @param isChecked whether this widget is to be checked
	 */
	public void setChecked(PdfDocumentWriter writer, boolean isChecked) throws ParseException {
		PdfDictionary states = getNormalAppearanceDict();
		String onState = null;
		if (null != states) {
			// Keeps the last non-Off key in the order the keys are listed, so with several on
			// states the last one wins.
			for (String state : states.getKeys()) {
				if (!"Off".equals(state)) {
					onState = state;
				}
			}
		}
		// With no AP/N dictionary, or only an Off state, nothing is changed or written.
		if (null == onState) {
			Logger.logWarning("Cannot set the radio button " + getFullName() + ": no on state in its AP/N dictionary.");
			return;
		}
		// The name is written with its leading slash, as a PDF name.
		PdfName state = new PdfName("/" + (isChecked ? onState : "Off"));
		dictionary.putEntry("AS", state);
		writer.createEntry((PdfObject) dictionary);
		PdfDictionary group = dictionary.getTyped("Parent", PdfDictionary.class);
		// Unchecking only sets AS to Off. The group's V is left as it is, so unchecking never
		// clears the group's value.
		if (null != group && isChecked) {
			group.putEntry("V", state);
			writer.createEntry((PdfObject) group);
		}
	}

	/** The last name segment by which a form field name stands for a whole radio button group. */
	public static final String groupSuffix = ".group";

	/**
	 * @return the dotted field name without its last segment, or the name itself if it has only one
	 */
	public static String removeLastSegment(String fieldName) {
		// For example, "a.b.c" gives "a.b", and "a" stays "a".
		int dot = fieldName.lastIndexOf('.');
		return dot < 0 ? fieldName : fieldName.substring(0, dot);
	}
}
