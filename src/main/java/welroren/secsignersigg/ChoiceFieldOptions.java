package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Form field whose <code>Opt</code> entry lists the options of a choice field.
 *
 */
public class ChoiceFieldOptions extends ParsedFormField {
	/**
	 * Full constructor.
	 * 
	 * @param dictionary the field's PDF dictionary
	 * @throws ParseException
	 */
	public ChoiceFieldOptions(PdfDictionary dictionary) throws ParseException {
		super(dictionary);
	}

	/**
	 * Returns the pair of export value and display text of each option in the <code>Opt</code> entry,
	 * or an empty list if there is no such array.
	 * 
	 * @throws ParseException
	 */
	public List<Pair<String, String>> buildFullName() throws ParseException {
		PdfObjectBase opt = dictionary.getEntry("Opt");
		// A missing Opt entry or one that is not an array gives an empty list.
		if (opt != null && opt instanceof PdfArray) {
			PdfArray options = (PdfArray)opt;
			List<Pair<String, String>> fullNames = new ArrayList<Pair<String, String>>(options.size());
			for (PdfObject povo: options) {
				if (povo instanceof PdfArray) {
					List<String> optionAndDisplayValue = ((PdfArray)povo).toStringList();
					// Two-element entries are read as export value and display text; shorter
					// arrays are skipped and extra elements ignored.
					if (optionAndDisplayValue.size() >= 2)
						fullNames.add(new Pair<String, String>(optionAndDisplayValue.get(0), optionAndDisplayValue.get(1)));
				}
				else if (povo instanceof PdfTextObject) {
					String pdfTextString = ((PdfTextObject)povo).getText();
					// A single text string is used as both the export value and the display text.
					fullNames.add(new Pair<String, String>(pdfTextString, pdfTextString));
				}
				else {
					String pdfString = povo.toString();
					fullNames.add(new Pair<String, String>(pdfString, pdfString));
				}
			}
			return fullNames;
		}
		return Collections.emptyList();
	}
}
