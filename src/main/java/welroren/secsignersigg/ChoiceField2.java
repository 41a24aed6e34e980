package welroren.secsignersigg;

import java.util.List;

/**
 * Form element offering a list of options to choose from.
 *
 */
public class ChoiceField2 extends AbstractFormElement {
	/**
	 * Revision number for saving the state of an instance.
	 */
	private static final long serialVersionUID = 8259279075030988278L;
	/**
	 * The options that the user can choose from.
	 */
	private List<String> options;
	/**
	 * The mapping name given to the created field.
	 */
	private String selectedValue;

	@Override
	public FormField createAnnotation() {
		ChoiceField f = new ChoiceField();
		configure(f);
		// The selected value is given to the field as its mapping name.
		f.setMappingName(selectedValue);
		f.setOptions(options);
		return f;
	}

}
